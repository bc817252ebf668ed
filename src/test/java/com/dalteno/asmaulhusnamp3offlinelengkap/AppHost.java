package com.dalteno.asmaulhusnamp3offlinelengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Android does for the app under Robolectric: it creates each service
 * the app starts or binds, hands it the started Intents, tells the media player how long the
 * media lasts, and runs the main looper, service threads and AsyncTasks until they are quiet.
 */
class AppHost {
    static final int MEDIA_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final AtomicInteger runningTasks = new AtomicInteger();
    ActivityController<Audio184213> controller;
    private int startId;

    static AppHost start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 0));
        AppHost host = new AppHost();
        ExecutorService pool = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            host.runningTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    host.runningTasks.decrementAndGet();
                }
            });
        });
        host.bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
        host.bindable(AudioCacheService.class, "AudioCache.action.START");
        return host;
    }

    /** Registers the service's binder for the Intents with which the app binds it. */
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent("com.dalteno.asmaulhusnamp3offlinelengkap." + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** The instance of the service that the host made, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Starts the launcher activity of the manifest and runs what it starts. */
    Audio184213 launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio184213.class, launch).setup();
        pump();
        return controller.get();
    }

    /** Makes the saved playlist as old as given: its save time is the long after the format. */
    void backdatePlaylist(long millis) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(new File(app.getFilesDir(), "Audio184213_playlist.json"), "rw")) {
            file.seek(4);
            file.writeLong(System.currentTimeMillis() - millis);
        }
    }

    /** The texts of a view and its children, in order, each followed by a space. */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Hands the started Intents to their services; true when there were any. */
    boolean deliver() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return any;
    }

    /** Runs everything until it is quiet. */
    void pump() {
        settle(null, 10000);
    }

    /** Runs everything until the condition holds. */
    void pumpUntil(BooleanSupplier condition, long millis) {
        settle(condition, millis);
    }

    private void settle(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        int quiet = 0;
        while (true) {
            boolean busy = deliver();
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            busy |= runningTasks.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            if (condition != null ? condition.getAsBoolean() : quiet >= 3) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not settle in " + millis + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
