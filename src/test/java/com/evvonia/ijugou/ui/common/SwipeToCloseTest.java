/*
 * Checks that a swipe to the right that starts at the left edge finishes a screen, while one that
 * starts mid-screen or drifts too far down does not. Two screens, the text input and the favorites
 * list, are built directly after a login. Each gets the same three swipes in order, so only the
 * last one should finish it.
 */
package com.evvonia.ijugou.ui.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.favorite.FavoriteActivity;
import com.evvonia.ijugou.ui.helper.other.TextInputActivity;
import com.evvonia.ijugou.util.DensityHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeToCloseTest {

    @After
    public void logOut() {
        // The User singleton keeps this test's login unless it is cleared here.
        User.getInstance().logout();
    }

    @Test
    public void swipeFromTheLeftEdgeClosesTheScreenAndOthersDoNot() throws Exception {
        AppHost.start();
        AppHost.login();
        Activity[] screens = {
                Robolectric.buildActivity(TextInputActivity.class).setup().get(),
                Robolectric.buildActivity(FavoriteActivity.class).setup().get()};
        for (Activity screen : screens) {
            swipe(screen, 200, 400, 0); // from the middle
            swipe(screen, 10, 160, 80); // too slanted
            assertFalse(screen.isFinishing());
            swipe(screen, 10, 160, 20);
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Sends only DOWN and UP, 200 ms apart, at a height of 200 dp, with every distance in dp
     * converted by DensityHelper. For example (10, 160, 20) moves 150 dp right and 20 dp down.
     */
    private static void swipe(Activity screen, int fromDp, int toDp, int downDp) {
        long now = SystemClock.uptimeMillis();
        int y = DensityHelper.dp2px(200);
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, DensityHelper.dp2px(fromDp), y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, DensityHelper.dp2px(toDp),
                y + DensityHelper.dp2px(downDp), 0));
        AppHost.idle();
    }
}
