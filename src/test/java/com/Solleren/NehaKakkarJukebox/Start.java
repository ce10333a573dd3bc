/*
 * Prints the screen's title, laid-out track rows, text fields and control buttons to standard
 * output, then draws its window into a PNG file. The screen is started through Host.start, as in
 * the other tests.
 */
package com.Solleren.NehaKakkarJukebox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric (see README): launches the launcher screen, holds it
 * resumed, prints what it shows and saves a picture of its window to target/screen.png. The
 * default test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        // Online unless the JVM runs with -Doffline=true, since Boolean.getBoolean reads a system
        // property.
        Audio476908 activity = Host.start(!Boolean.getBoolean("offline"));
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are children, so a long playlist prints just the
        // first screenful.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + ((TextView) recycler.getChildAt(i)).getText());
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
        }
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View button = activity.findViewById(id);
            // Buttons that are INVISIBLE or GONE are both marked as hidden.
            System.out.println("Button " + button.getContentDescription() + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        View window = activity.getWindow().getDecorView();
        // Sized to the decor view's laid-out size; NATIVE graphics mode makes the drawing produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to target/screen.png");
    }
}
