/*
 * Launches the activity once, lays its window out at 720 by 1280 and prints each list row's text.
 * It then draws the whole window into a bitmap of the same size and saves it as a PNG. NATIVE
 * graphics mode makes the drawing produce real pixels. Nothing is asserted; the test fails only if
 * a step throws.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does, under Robolectric: run with `mvn -q test -Dtest=StartApp`.
 * It prints the rows of the list and writes a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Audio184213 activity = AppHost.start().launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        View window = activity.getWindow().getDecorView();
        // Layout must come before the loop, because the list has no row children until it has been
        // laid out.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("row " + i + ": " + AppHost.text(list.getChildAt(i)));
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // The canvas wraps a bitmap of exactly the laid-out size, so the whole window is captured.
        window.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
