/*
 * Starts the app for one phone number through AppScreen. It then measures, lays out and draws the
 * window at a fixed 1080x1920 size and saves the picture as a PNG. Native graphics mode is what
 * makes the Canvas render real pixels under Robolectric.
 */
package org.elnenor.token;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.elnenor.token.testsupport.AppScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the stand-in wallet server on this machine, gives the phone
 * one SIM and the device stand-ins, launches MainActivity under Robolectric and writes what its
 * window shows to target/start-screen.png (mvn test -Dtest=StartApp). Not a test: surefire's
 * default includes leave it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppScreen screen = AppScreen.start("+919876543210");
        View root = screen.activity.getWindow().getDecorView();
        // The window is measured and laid out by hand at the bitmap's size. Without this the views
        // would have no size and would draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.png system property can override the path, and any missing parent folders are
        // created.
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        // Stops what AppScreen.start began, once the file has been written.
        screen.stop();
    }
}
