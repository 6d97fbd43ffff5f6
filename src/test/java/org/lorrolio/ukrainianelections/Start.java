/*
 * Opens the app and saves its first frame as a PNG image so the start screen can be viewed. It
 * asserts nothing and fails only if setup, drawing or writing throws, for example when the target
 * folder does not exist.
 */
package org.lorrolio.ukrainianelections;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Android's part is played by Robolectric, which creates MainActivity as the launcher
 * would; the screen's part is one frame drawn with myDraw and saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SurfaceViewPresiki wheel = activity.findViewById(R.id.surfaceViewPresiki);
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        wheel.myDraw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
