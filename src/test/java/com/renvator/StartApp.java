/*
 * Launches MainActivity under Robolectric with the launcher's MAIN intent, prints the status text
 * and toggle state, and saves a PNG of the screen under target. If a dialog is showing after
 * launch, such as a request for a missing grant, its message is printed and its window is saved
 * too. NATIVE graphics mode gives real pixels to draw into.
 */
package com.renvator;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvator.activity.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/* Starts the app as its host would: the launcher opens MainActivity. Run: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Picasso's provider is registered by hand before the launch so that Picasso has a
        // context.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the work posted during launch so that the printed state and the saved image include
        // it.
        ShadowLooper.idleMainLooper();

        System.out.println("status: " + ((TextView) activity.findViewById(R.id.tv_status)).getText());
        System.out.println("toggle: " + (((ToggleButton) activity.findViewById(R.id.btn_toggle)).isChecked() ? "on" : "off"));
        save(activity.getWindow().getDecorView(), "target/screen.png");

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(R.id.tv_message)).getText());
            save(dialog.getWindow().getDecorView(), "target/dialog.png");
        }
    }

    private static void save(View view, String file) throws Exception {
        // The bitmap takes the view's laid-out size. createBitmap rejects a zero width or height,
        // so the view must already be laid out, as setup() does.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
