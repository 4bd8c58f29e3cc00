/*
 * Opens MainActivity in Robolectric once and saves pictures of what it shows. The main window is
 * drawn first, then the latest dialog if it is still up, each as a PNG.
 */
package com.galvilin.www.p2048_3d;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host, Robolectric, as the device would: MainActivity through its lifecycle, then
 * its window, and the dialog over it if one shows, drawn to target/screen-main.png and
 * target/screen-dialog.png. Not part of the test suite; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        // setup() takes the activity to resumed and visible, so its window is laid out before
        // drawing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        draw(activity.getWindow().getDecorView(), "target/screen-main.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown but is already closed is skipped.
        if (dialog != null && dialog.isShowing()) {
            draw(dialog.getWindow().getDecorView(), "target/screen-dialog.png");
        }
    }

    private static void draw(View view, String path) throws IOException {
        // The bitmap takes the view's laid-out size; a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode is what makes this draw real pixels.
        view.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drew " + path);
    }
}
