/*
 * Serves as a manual entry point rather than a check. It asserts nothing, only prints the action
 * bar title and list rows, and renders the decor view to a PNG.
 */
package com.Minevia.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part (the radio stand-in, the services), opens Audio592368, prints
 * the rows of its list and saves a screenshot to target/screen.png. Run with
 * {@code mvn -q -B test -Dtest=StartApp}; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.setUp();
        Audio592368 activity = Host.open().get();

        System.out.println("Audio592368: " + activity.getSupportActionBar().getTitle());
        for (String row : Host.rows(activity)) {
            System.out.println("  " + row);
        }

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels, and the view's size follows the
        // w360dp-h640dp-xhdpi qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream creates no directories, so target/ must already exist, as it does in a
        // Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
