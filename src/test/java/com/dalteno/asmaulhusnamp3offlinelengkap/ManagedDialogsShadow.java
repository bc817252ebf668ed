package com.dalteno.asmaulhusnamp3offlinelengkap;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for managed dialogs: Robolectric's activity keeps its own list of them, so an
 * activity would not save and restore its dialogs across a rotation as Android does. This hands
 * the dialog calls back to the framework's Activity (registered in robolectric.properties).
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void showDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).showDialog(id, null);
    }

    @Override
    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
