/*
 * Runs the real launch path under Robolectric with native graphics on a 360×640 dp screen and
 * checks the activity order and the main screen's controls.
 */
package com.beldario.appid1716;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.beldario.appid1716.activities.SearchGlActivity;
import com.beldario.appid1716.activities.SplashActivity;
import com.beldario.appid1716.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The app's start as a phone runs it: a fresh install with no network opens the launcher and
 * reaches the main map screen on the menu JSON shipped in assets. Run alone, it is the README's
 * start command; the screenshots land in target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {

    @Test
    public void freshInstallReachesTheMapScreen() throws Exception {
        // Returns the started activities in order, so index 0 is the launcher screen and the last
        // is where the chain ended.
        List<Activity> screens = Screens.followFromLauncher(15000);

        // Splash first, then the start screen; any number of screens may lie between it and the
        // map screen.
        assertEquals(SplashActivity.class, screens.get(0).getClass());
        assertEquals(StartActivity.class, screens.get(1).getClass());
        Activity main = screens.get(screens.size() - 1);
        assertEquals(SearchGlActivity.class, main.getClass());
        for (int id : new int[]{R.id.open_gl_plus, R.id.open_gl_minus, R.id.open_gl_my_position,
                R.id.open_gl_compass, R.id.open_gl_toolbar, R.id.open_gl_map_container}) {
            // isShown needs every ancestor visible too, so each control must really be on screen,
            // not just flagged visible.
            assertTrue(main.findViewById(id).isShown());
        }
        // Only this view's own flag is checked here, not whether its parents show it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        // The buttons take the title colour on their own copies of the circle.
        assertEquals(0xFF3F51B5, ((GradientDrawable) main.getDrawable(R.drawable.circle)).getColor().getDefaultColor());
    }
}
