/*
 * Starts MainActivity under Robolectric, with native graphics so that drawing the window gives
 * real pixels. It then clicks each tab in turn, checks the tab index and a phrase from that
 * screen, and saves a PNG of the window for each tab under target. The label and phrase arrays are
 * paired by index and follow the tab bar's order.
 */
package dev.sydezo.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app launches, shows its header, and each of the five tabs opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launchesAndOpensEachTab() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertNotNull(Views.text(root, "SHIELD"));
        assertEquals("○ OFF", Views.text(root, "OFF").getText().toString());
        String[] tabs = {"SHIELD", "APPS", "LOG", "LISTS", "DNS"};
        String[] shows = {"Protected", "Your apps", "Everything", "Update lists now", "Save rules"};
        new File("target").mkdirs();
        for (int i = 0; i < tabs.length; i++) {
            // The i-th TextView in tabBar, walked depth first, must be the i-th tab label.
            android.widget.TextView tab = Views.all(activity.tabBar, android.widget.TextView.class).get(i);
            assertEquals(tabs[i], tab.getText().toString());
            tab.performClick();
            // Runs whatever the click posted to the main looper before anything is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, activity.currentTab);
            assertTrue(tabs[i] + " shows " + shows[i], Views.screen(root).toLowerCase().contains(shows[i].toLowerCase()));
            // Sized from the laid-out window; a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen-" + tabs[i].toLowerCase() + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
