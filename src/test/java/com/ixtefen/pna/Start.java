/*
 * Launches the main screen in a Robolectric test with native graphics, with a local HTTP server
 * set as the JVM proxy so the status check gets an answer. It then draws the whole window into a
 * bitmap saved as PNG, and prints the banner, the visible buttons and the start button's state.
 */
package com.ixtefen.pna;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.statushost.StatusHostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity as the launcher does, with the stand-ins, saves a picture of
 * the main screen to target/main-screen.png and prints what it shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StatusHostServer statusHost = new StatusHostServer();
        statusHost.useAsProxy();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during launch, so the drawing shows the settled screen.
        shadowOf(activity.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView().getRootView();
        // The size comes from the laid-out root; createBitmap throws IllegalArgumentException for
        // a zero width or height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        View banner = activity.findViewById(R.id.statusContainer);
        System.out.println("Banner: " + (banner.isShown()
                ? ((TextView) activity.findViewById(R.id.lblStatusText)).getText() : "(hidden)"));
        // Buttons are looked for among the banner's siblings only, so a button nested deeper is
        // not printed.
        ViewGroup content = (ViewGroup) banner.getParent();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // isShown() is true only when the view and all its ancestors are visible.
            if (child.isShown() && child instanceof Button) {
                System.out.println("Button: " + ((Button) child).getText());
            }
        }
        System.out.println("Start button: " + (activity.statusStore.isActive() ? "pause" : "play"));
        System.out.println("Picture: target/main-screen.png");
        statusHost.stop();
    }
}
