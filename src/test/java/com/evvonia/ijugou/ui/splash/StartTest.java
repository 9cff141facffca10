/*
 * Robolectric test of the first start: AppHost.start returns the first screen, here TutorActivity,
 * after a guest login whose token the server accepts. Paging through the tutor and tapping skip
 * opens MainActivity and clears the global tutor flag in Setting. The test ends once scene cards
 * are loaded into the latest grid.
 */
package com.evvonia.ijugou.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.main.MainActivity;
import com.evvonia.ijugou.ui.tutor.TutorActivity;
import com.evvonia.ijugou.util.HttpHelper;

import libs.PullToRefresh.PullToRefreshStaggeredGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartLogsInAsGuestShowsTheTutorThenTheLatestScenes() throws Exception {
        Activity tutor = AppHost.start();
        assertTrue(tutor instanceof TutorActivity);
        // the guest token is one the server accepts
        assertEquals(HttpHelper.getInstance().getCounterRequest("2001").optString("pid"), "2001");

        ViewPager pages = (ViewPager) tutor.findViewById(R.id.viewPager);
        // Shows pages 1 to 3 in turn, idling after each so the pager settles.
        for (int i = 1; i < 4; i++) {
            pages.setCurrentItem(i);
            AppHost.idle();
        }
        AppHost.tap(tutor.findViewById(R.id.tvSkip));
        final Activity main = AppHost.next(tutor);
        assertTrue(main instanceof MainActivity);
        // Skipping the tutor turns the global tutor flag off.
        assertTrue(!Setting.getInstance().isGlobalTutor());

        // The scenes arrive from the server after the main screen opens, so this polls for at
        // least one card.
        AppHost.waitUntil(() -> scenes(main.getWindow().getDecorView()) > 0);
    }

    /** The scene cards that the latest grid shows (its children, less the header and footer). */
    static int scenes(View root) {
        PullToRefreshStaggeredGridView grid = AppHost.find(root, PullToRefreshStaggeredGridView.class);
        // Two of the grid's children are the header and footer, so 2 is taken off; with three
        // cards getChildCount is 5 and this gives 3, and a missing grid counts as 0.
        return grid == null ? 0 : grid.getRefreshableView().getChildCount() - 2;
    }
}
