/*
 * Checks how MainActivity builds its screen: the initial texts, orientation and views on a normal
 * start, finishing at once when the game activity is not declared, and swapping margins and
 * background when the orientation changes. Layout sizes are checked in pixels, as dp values
 * multiplied by the display density and rounded.
 */
package com.solvoza.mod.download.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreenTestBase {

    @Test
    public void showsTheScreenInTheGamesOrientation() {
        activity = start();

        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("资源下载", ((android.widget.TextView) activity.contentLayout.getChildAt(1)).getText().toString());
        assertEquals("暂停", activity.pauseButton.getText().toString());
        assertEquals("首次启动需下载资源包，请耐心等待", activity.subtitleText.getText().toString());
        assertEquals("0.00KB/s (0MB / 0MB)", activity.statusText.getText().toString());
        assertNotNull(activity.progressView.getParent());
        assertNotNull(activity.rootLayout.getBackground());
    }

    @Test
    public void finishesWhenTheGameActivityIsNotDeclared() {
        // Removing the game activity from the package manager makes create() finish the screen
        // before any layout is built or the controller starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(
                new ComponentName(RuntimeEnvironment.getApplication(), "com.solvoza.mod.stub.GameActivity"));

        activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(activity.isFinishing());
        assertNull(activity.rootLayout);
        assertFalse(activity.controller.running);
    }

    @Test
    @Config(qualifiers = "port")
    public void rotationSwapsTheBackgroundAndMargins() {
        // The test starts in portrait: bottom margin 116 dp, top margin 200 dp and a background
        // bitmap 9 pixels wide.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(116 * density), bottomMargin());
        assertEquals(Math.round(200 * density),
                ((ViewGroup.MarginLayoutParams) activity.contentLayout.getLayoutParams()).topMargin);
        assertEquals(9, background().getWidth());

        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();

        // The same instance after the change shows the activity handles the rotation itself
        // instead of being recreated.
        assertSame(activity, screen.get());

        // In landscape the margins become 60 and 64 dp and the background bitmap 16 pixels wide.
        assertEquals(Math.round(60 * density), bottomMargin());
        assertEquals(Math.round(64 * density),
                ((ViewGroup.MarginLayoutParams) activity.contentLayout.getLayoutParams()).topMargin);
        assertEquals(16, background().getWidth());
    }

    private int bottomMargin() {
        return ((ViewGroup.MarginLayoutParams) activity.bottomBar.getLayoutParams()).bottomMargin;
    }

    private Bitmap background() {
        return ((BitmapDrawable) activity.rootLayout.getBackground()).getBitmap();
    }
}
