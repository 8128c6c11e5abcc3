/*
 * Checks AndromoActivity's Up navigation through a test subclass, Screen, whose parent class names
 * each test sets in a static field before Robolectric builds it. Screen records what
 * onToolbarSwatchReady receives. The tests then check the toolbar's home-as-up flag, whether the
 * home item is handled and which activity gets started.
 */
package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /**
     * Static because Robolectric constructs the activity itself; open sets it before building, and
     * getParentClassNamesArray reads it back during setup.
     */
    static String[] parents;

    /** A screen whose parents the test chooses; it is itself not in the manifest. */
    public static class Screen extends AndromoActivity {
        int swatch;
        int foregroundColor;
        boolean contentWasSet;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
            this.swatch = swatch;
            this.foregroundColor = foregroundColor;
            // True only if the content view is already in place when the swatch callback runs,
            // which the first test expects.
            contentWasSet = findViewById(R.id.contentAdLayout) instanceof LinearLayout;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentHelper().isParentReachable(this, "material");
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }
    }

    /**
     * Runs the screen through Robolectric's full setup, from create to visible, with an empty
     * saved-state bundle, and returns the live instance.
     */
    private static Screen open(String... parentNames) {
        parents = parentNames;
        return Robolectric.buildActivity(Screen.class).setup(new Bundle()).get();
    }

    private static boolean showsUp(Screen screen) {
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void upOpensTheFirstDeclaredParentOtherThanTheScreenItself() {
        // The screen's own name is skipped and NoSuchScreen names no declared activity, so Up must
        // fall through to Audio612195, the third entry.
        Screen screen = open(Screen.class.getName(), "com.dralerio.lagukenanganpanbers.NoSuchScreen",
                "com.dralerio.lagukenanganpanbers.Audio612195");

        assertEquals(0xFF3F51B5, screen.swatch);
        assertEquals(-1, screen.foregroundColor);
        assertTrue(screen.contentWasSet);
        assertTrue(showsUp(screen));
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertNotNull(up);
        assertEquals("com.dralerio.lagukenanganpanbers.Audio612195", up.getComponent().getClassName());
        // Going Up also finishes this screen, not only starts the parent.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpWhenOnlyTheScreenItselfOrUndeclaredScreensAreNamed() {
        // With no usable parent left, the home-as-up flag stays off and the home item falls
        // through unhandled, starting nothing.
        Screen screen = open(Screen.class.getName(), "com.dralerio.lagukenanganpanbers.NoSuchScreen");

        assertFalse(showsUp(screen));
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
