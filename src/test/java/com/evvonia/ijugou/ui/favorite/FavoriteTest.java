package com.evvonia.ijugou.ui.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.mine.MineFragment;
import com.evvonia.ijugou.ui.tutor.TutorActivity;
import com.evvonia.ijugou.util.HttpHelper;
import com.handmark.pulltorefresh.library.PullToRefreshGridViewExt;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ijugou.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    /**
     * The main screen, its windows in touch mode as on a phone, with a new account logged in (before
     * the main screen opens, as at a start with a saved account) that likes the products, oldest first.
     */
    static FragmentActivity mainWithFavorites(String... pids) throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity screen = AppHost.start();
        AppHost.login();
        for (String pid : pids) {
            // The likes go out as direct requests, in the order given. The tests expect the newest
            // like to show first.
            HttpHelper.getInstance().favoriteRequest(pid, true);
        }
        // As in AppHost.main, when the tutor shows, its Skip leads on to the main screen.
        if (screen instanceof TutorActivity) {
            AppHost.tap(screen.findViewById(R.id.tvSkip));
            screen = AppHost.next(screen);
        }
        return (FragmentActivity) screen;
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The category page shown by the favorite tab or screen. */
    static View page(FavoriteFragment favorites) {
        ViewPager pager = (ViewPager) favorites.getView().findViewById(R.id.vpCategories);
        // fragments is indexed like the pager, so the pager's current item picks the category page
        // that is shown.
        return ((Fragment) favorites.fragments.get(pager.getCurrentItem())).getView();
    }

    static GridView grid(FavoriteFragment favorites) {
        // The grid is found by its tag and unwrapped from its pull-to-refresh container.
        return ((PullToRefreshGridViewExt) page(favorites).findViewWithTag("gvProducts")).getRefreshableView();
    }

    static int count(FavoriteFragment favorites) {
        // The grid's adapter is a wrapper, so the count comes from the wrapped adapter and leaves
        // out any rows the wrapper adds.
        return ((WrapperListAdapter) grid(favorites).getAdapter()).getWrappedAdapter().getCount();
    }

    /** The titles of the products that the page shows. */
    static List<String> titles(FavoriteFragment favorites) {
        List<String> titles = new ArrayList<>();
        GridView grid = grid(favorites);
        // Only children that are laid out are read, so the list holds what is on screen, not the
        // whole adapter. Cards without a title view, or not VISIBLE, are skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.tvProductTitle);
            if (title != null && grid.getChildAt(i).getVisibility() == View.VISIBLE) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * The twelve clothing products. Liked in this order, they fill a first page of 10 and 2 more
     * on the next.
     */
    static final String[] CLOTHING = {"2001", "2002", "2003", "2004", "2005", "2006", "2007", "2008", "2009", "2010", "2011", "2012"};

    @Test
    public void theFavoriteTabShowsTheFavoritesOfEachCategory() throws Exception {
        // 2101 belongs to Bag, so clothing shows two. 2002 was liked last, so its sweater comes
        // before the coat.
        FragmentActivity main = mainWithFavorites("2001", "2101", "2002");
        AppHost.tap(main.findViewById(R.id.rlFavorite));
        final FavoriteFragment favorites = fragment(main, FavoriteFragment.class);
        AppHost.waitUntil(() -> titles(favorites).size() == 2);
        assertEquals(Arrays.asList("Striped knit sweater", "Camel wool coat"), titles(favorites));

        // the Bag tab
        ViewGroup tabs = (ViewGroup) ((ViewGroup) favorites.getView().findViewById(R.id.tabCategories)).getChildAt(0);
        // The strip's first child holds the tab views, and index 1 is Bag.
        AppHost.tap(tabs.getChildAt(1));
        AppHost.waitUntil(() -> titles(favorites).size() == 1);
        assertEquals(Arrays.asList("Quilted shoulder bag"), titles(favorites));
    }

    @Test
    public void favoriteActivityRemovesAFavoriteByItsHeartAndInEditMode() throws Exception {
        FragmentActivity main = mainWithFavorites("2003", "2004");
        final StubServer server = AppHost.server();
        // The counts are taken now and later compared as "minus one", not as absolute numbers.
        final int likes3 = server.likeCount("2003"), likes4 = server.likeCount("2004"); // with other accounts' favorites
        AppHost.tap(main.findViewById(R.id.rlMine));
        AppHost.tap(fragment(main, MineFragment.class).getView().findViewById(R.id.rlFavorite));
        FragmentActivity screen = (FragmentActivity) AppHost.next(main);
        assertTrue(screen instanceof FavoriteActivity);
        final FavoriteFragment favorites = fragment(screen, FavoriteFragment.class);
        AppHost.waitUntil(() -> titles(favorites).size() == 2);
        assertEquals(Arrays.asList("Denim jacket", "Pleated midi skirt"), titles(favorites));

        // the heart asks first, then the server forgets the favorite and the grid drops it
        AppHost.tap(grid(favorites).getChildAt(0).findViewById(R.id.rlFavorite));
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        AppHost.waitUntil(() -> titles(favorites).size() == 1);
        assertEquals(Arrays.asList("Pleated midi skirt"), titles(favorites));
        assertEquals(likes4 - 1, server.likeCount("2004"));

        // edit mode: the delete mark of the last one; the page tells it is empty
        AppHost.tap(favorites.getView().findViewById(R.id.ivEdit));
        // After the first removal only 2003's card is left, at index 0. Edit mode must show its
        // delete mark.
        View delete = grid(favorites).getChildAt(0).findViewById(R.id.ivDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        AppHost.tap(delete);
        // The wait is on the server's count. Then the adapter must hold 0 products and the empty
        // view must be visible.
        AppHost.waitUntil(() -> server.likeCount("2003") == likes3 - 1);
        assertEquals(0, count(favorites));
        assertEquals(View.VISIBLE, page(favorites).findViewById(R.id.rlEmptyRoot).getVisibility());
    }

    @Test
    public void anUnansweredLoadShowsTheErrorViewThenTheFirstPageAndMoreOnScrolling() throws Exception {
        FragmentActivity main = mainWithFavorites(CLOTHING);
        final FavoriteFragment favorites = fragment(main, FavoriteFragment.class);
        // Unreachable before the tab is first opened, so its first load fails into the error view.
        // The finally puts the URL back even if the wait times out.
        AppHost.serverDown(true);
        try {
            AppHost.tap(main.findViewById(R.id.rlFavorite));
            AppHost.waitUntil(() -> page(favorites).findViewById(R.id.rlErrorRoot).getVisibility() == View.VISIBLE);
        } finally {
            AppHost.serverDown(false);
        }
        AppHost.tap(page(favorites).findViewById(R.id.rlErrorRoot));
        AppHost.waitUntil(() -> count(favorites) == 10);
        // The last product liked from CLOTHING is expected first.
        assertEquals("Oversized hoodie", titles(favorites).get(0));

        // Each drag moves up by a full grid height, to reach the end and ask for the next page.
        // The sleep gives the request time and idle delivers it. The loop stops once all 12 are
        // counted, after five tries at most.
        for (int i = 0; i < 5 && count(favorites) < 12; i++) {
            AppHost.drag(grid(favorites), -grid(favorites).getHeight());
            Thread.sleep(200);
            AppHost.idle();
        }
        assertEquals(12, count(favorites));
    }

    @Test
    public void aFavoriteDeletedWhileTheHeartOfAnotherWaitsForTheServerLeavesTheThird() throws Exception {
        FragmentActivity main = mainWithFavorites("2005", "2006", "2007");
        AppHost.tap(main.findViewById(R.id.rlFavorite));
        final FavoriteFragment favorites = fragment(main, FavoriteFragment.class);
        AppHost.waitUntil(() -> titles(favorites).size() == 3);
        // The order is kept now, so the one card left after both removals can be named.
        List<String> shown = titles(favorites);
        // the heart of the second waits for the server while the first is deleted in edit mode
        synchronized (AppHost.server()) {
            AppHost.tap(grid(favorites).getChildAt(1).findViewById(R.id.rlFavorite));
            AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
            AppHost.tap(favorites.getView().findViewById(R.id.ivEdit));
            AppHost.tap(grid(favorites).getChildAt(0).findViewById(R.id.ivDelete));
        }
        AppHost.waitUntil(() -> titles(favorites).size() == 1);
        assertEquals(Arrays.asList(shown.get(2)), titles(favorites));
    }

    @Test
    public void aPullToRefreshAsTheNextPageComesShowsEachFavoriteOnce() throws Exception {
        FragmentActivity main = mainWithFavorites(CLOTHING);
        AppHost.tap(main.findViewById(R.id.rlFavorite));
        final FavoriteFragment favorites = fragment(main, FavoriteFragment.class);
        AppHost.waitUntil(() -> count(favorites) == 10);
        // at the end of the grid the next page is asked for; back at the top, a pull as that page comes
        synchronized (AppHost.server()) {
            // With the lock held, the next page's answer is kept back while the grid is dragged to
            // its last row, in ten drags at most, and then set back to the top.
            for (int i = 0; i < 10 && grid(favorites).getLastVisiblePosition() < grid(favorites).getCount() - 1; i++) {
                AppHost.drag(grid(favorites), -grid(favorites).getHeight());
            }
            grid(favorites).setSelection(0);
            AppHost.idle();
        }
        // After the lock is released, the sleep lets the page answer arrive while the pull's
        // refresh starts. A final count of 10, with the newest first, means that the late page was
        // not added to the refreshed list.
        Thread.sleep(500);
        // The pull goes to the grid's parent, the pull-to-refresh container.
        AppHost.pull((View) grid(favorites).getParent());
        AppHost.waitUntil(() -> count(favorites) == 10);
        assertEquals("Oversized hoodie", titles(favorites).get(0));
    }
}
