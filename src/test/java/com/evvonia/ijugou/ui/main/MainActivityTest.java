/*
 * Robolectric tests of the main screen, driven by taps through AppHost. The bottom tabs move the
 * ViewPager between pages 0 to 3, and the favorite tab sends a logged-out user to LoginActivity
 * instead of turning the page. Back must be pressed twice to quit, and a destroyed main screen
 * must have left the User singleton's observers. Results are read from the pager, the intents
 * Robolectric records, the visible text and the observer count.
 */
package com.evvonia.ijugou.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.login.LoginActivity;
import com.evvonia.ijugou.util.ConnectionChangeReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsSwitchPagesAndFavoriteAsksALoggedOutUserToLogIn() throws Exception {
        Activity main = AppHost.main();
        // The user is logged out first so the favorite tab is tried as a guest. Idling afterwards
        // lets work queued by the logout run before the first tap.
        User.getInstance().logout();
        AppHost.idle();
        ViewPager pages = (ViewPager) main.findViewById(R.id.vpFragments);

        AppHost.tap(main.findViewById(R.id.rlCategory));
        assertEquals(1, pages.getCurrentItem());
        AppHost.tap(main.findViewById(R.id.rlMine));
        assertEquals(3, pages.getCurrentItem());

        // Favorite is tapped as a guest, so the pager stays on page 3 from the tap before. The
        // only effect is a started LoginActivity whose login_prompt extra is true.
        AppHost.tap(main.findViewById(R.id.rlFavorite));
        assertEquals(3, pages.getCurrentItem());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("login_prompt", false));

        // Once logged in, the same tap turns the pager to page 2. The null next intent shows
        // nothing further was started.
        AppHost.login();
        AppHost.idle();
        AppHost.tap(main.findViewById(R.id.rlFavorite));
        assertEquals(2, pages.getCurrentItem());
        assertNull(shadowOf(main).getNextStartedActivity());
        AppHost.tap(main.findViewById(R.id.rlHome));
        assertEquals(0, pages.getCurrentItem());

        // the connectivity receiver listens while the main screen lives
        boolean listening = false;
        // Every receiver registered for CONNECTIVITY_ACTION is checked. Because of the |=, the
        // flag stays true once any one of them is a ConnectionChangeReceiver.
        for (android.content.BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            listening |= r instanceof ConnectionChangeReceiver;
        }
        assertTrue(listening);
    }

    @Test
    public void backWarnsFirstAndQuitsWhenPressedAgain() throws Exception {
        Activity main = AppHost.main();
        // The first press must not finish the screen and must leave the quit toast text shown in
        // the window. Only the second press finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.quit_toast)));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aClosedMainScreenIsNoLongerToldOfLogins() throws Exception {
        AppHost.main();
        // A second MainActivity is run through its whole lifecycle to destroy, while the one from
        // AppHost stays alive.
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get(); // e.g. a language change
        int listening = User.getInstance().countObservers();
        User.getInstance().deleteObserver(closed); // takes nothing away: the closed screen listens no more
        // The count is unchanged only if destroy already removed the closed screen as an observer.
        // Had it still been registered, deleteObserver would lower the count by one.
        assertEquals(listening, User.getInstance().countObservers());
    }

    /** A text view on screen shows the text. */
    static boolean shows(View view, String text) {
        // The search is depth first and stops at the first match. isShown also needs every
        // ancestor to be visible, so text in a hidden branch does not count. A group with no
        // children gives false.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
