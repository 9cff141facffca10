package com.evvonia.ijugou.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.scene.SceneActivity;

import libs.PullToRefresh.PullToRefreshStaggeredGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Home, Shows (ui.home.video) and Stars (ui.home.star): category tabs, lists, and a show's or star's scenes. */
@RunWith(RobolectricTestRunner.class)
public class HomeShowsAndStarsTest {

    /**
     * The Korean tab loads 11 shows in two pages, and the list must end with a footer that reports
     * it is complete.
     */
    @Test
    public void showsByCategoryLoadToTheEndAndAShowOpensItsScenes() throws Exception {
        Activity main = AppHost.main();
        View home = homePage(main, 1, R.string.home_category_video);
        PagerSlidingTabStrip tabs = AppHost.find(home, PagerSlidingTabStrip.class);
        assertTab(tabs, 0, R.string.home_video_korean);
        final AbsListView list = AppHost.find(current(home), AbsListView.class);
        // 11 Korean shows: a page of 10, the last one when the list reaches its end; reaching it
        // again while the server is still busy with that page asks for it once only
        AppHost.waitUntil(() -> list.getCount() > 1);
        // Holding the server's lock holds back the next page, so the end is reached four times
        // before it comes. The count of requests made in that window is what is being tested.
        synchronized (AppHost.server()) {
            for (int i = 0; i < 4; i++) {
                // With n rows, i % 2 gives positions n-1, n-2, n-1, n-2, so the list leaves its
                // end and comes back to it twice.
                list.setSelection(list.getCount() - 1 - i % 2);
                AppHost.idle();
            }
        }
        // the footer, in view or not (the last page may have come before the end was reached)
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        final TextView completed = (TextView) footer.findViewById(R.id.tvCompleted);
        // Waits for all 11 names and the footer's completed label together, not for either one
        // alone.
        AppHost.waitUntil(() -> shown(list).size() == 11 && completed.isShown());
        assertEquals("Moon Harbor", shown(list).get(0));
        assertEquals("Hidden Stage", shown(list).get(10));

        assertTab(tabs, 1, R.string.home_video_variety);
        // The strip's first child holds one view per tab. Index 1 is the tab whose title was just
        // checked.
        AppHost.tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
        final AbsListView variety = AppHost.find(current(home), AbsListView.class);
        AppHost.waitUntil(() -> shown(variety).size() == 2);
        assertTrue(shown(variety).contains("Kitchen Kings"));

        // 17 is the sceneType the show's tap must put on the intent. The star test expects 18.
        opensScenes(main, name(item(variety, "Kitchen Kings")), 17, "Kitchen Kings", "Kitchen Kings 第30集");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the list reports its first scroll while it is empty
    public void starsByGenderLoadToTheEndAndAStarOpensItsScenes() throws Exception {
        Activity main = AppHost.main();
        View home = homePage(main, 2, R.string.home_category_star);
        PagerSlidingTabStrip tabs = AppHost.find(home, PagerSlidingTabStrip.class);
        assertTab(tabs, 0, R.string.home_star_all);
        final AbsListView all = AppHost.find(current(home), AbsListView.class);
        // shown() scrolls to the end, and that makes the app load the second page, so no scrolling
        // is done here.
        AppHost.waitUntil(() -> shown(all).size() == 11);
        assertEquals("Han Yuri", shown(all).get(0));
        assertEquals("Choi Dana", shown(all).get(10));

        assertTab(tabs, 1, R.string.home_star_male);
        AppHost.tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
        final AbsListView male = AppHost.find(current(home), AbsListView.class);
        AppHost.waitUntil(() -> shown(male).size() == 5);
        assertTrue(!shown(male).contains("Han Yuri"));

        opensScenes(main, name(item(male, "Zhou Wei")), 18, "Zhou Wei", "Kitchen Kings 第30集");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPullToRefreshAsTheNextPageComesShowsEachShowAndStarOnce() throws Exception {
        Activity main = AppHost.main();
        final AbsListView shows = AppHost.find(current(homePage(main, 1, R.string.home_category_video)), AbsListView.class);
        // The pull comes while the second page is arriving. Each name must still appear once and
        // in order, as the assertions below check.
        pullAsTheNextPageComes(shows);
        AppHost.waitUntil(() -> shown(shows).size() == 11);
        assertEquals("Moon Harbor", shown(shows).get(0));
        assertEquals("Hidden Stage", shown(shows).get(10));

        final AbsListView stars = AppHost.find(current(homePage(main, 2, R.string.home_category_star)), AbsListView.class);
        pullAsTheNextPageComes(stars);
        AppHost.waitUntil(() -> shown(stars).size() == 11);
        assertEquals("Han Yuri", shown(stars).get(0));
        assertEquals("Choi Dana", shown(stars).get(10));
    }

    @Test
    public void aStarWithoutScenesShowsTheEmptyView() throws Exception {
        AppHost.start();
        // Opens SceneActivity directly with the extras a star's tap sends, for a star that has no
        // scenes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneActivity.class)
                .putExtra("sceneType", 18).putExtra("title", "Park Jiwoo");
        final Activity scenes = Robolectric.buildActivity(SceneActivity.class, intent).setup().get();
        AppHost.waitUntil(() -> scenes.findViewById(R.id.rlEmptyRoot).isShown());
        // Once the empty view shows, the loading view must be gone.
        assertTrue(!scenes.findViewById(R.id.rlLoadingRoot).isShown());
    }

    /** Taps the Home tab and returns the page it shows (the home fragment's tab strip and pages). */
    static View homePage(Activity main, int index, int title) throws Exception {
        // Stays null if no HomeFragment is among the fragments. If several are, the last one wins.
        View homeView = null;
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                homeView = f.getView();
            }
        }
        PagerSlidingTabStrip tabs = AppHost.find(homeView, PagerSlidingTabStrip.class);
        assertTab(tabs, index, title);
        AppHost.tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(index));
        return current(homeView);
    }

    /** The page that the first pager under the view shows. */
    public static View current(View root) {
        android.support.v4.view.ViewPager pager = AppHost.find(root, android.support.v4.view.ViewPager.class);
        // The page is the adapter's fragment at the current index, not a pager child. The pager
        // also keeps neighbouring pages as children.
        Fragment page = ((CategoryPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return page.getView();
    }

    static void assertTab(PagerSlidingTabStrip tabs, int index, int title) {
        TextView tab = (TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(index);
        // Case is ignored because the strip may show titles in capitals.
        assertTrue(tab.getText().toString().equalsIgnoreCase(tab.getResources().getString(title)));
    }

    /** The item that shows the name, and opens the scenes: SceneActivity with their grid. */
    static void opensScenes(Activity main, View item, int sceneType, String title, String scene) throws Exception {
        AppHost.tap(item);
        // peek leaves the intent queued, unlike getNextStartedActivity, so AppHost.next below can
        // still use it.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(sceneType, intent.getIntExtra("sceneType", 0));
        final Activity scenes = AppHost.next(main);
        assertEquals(title, ((TextView) scenes.findViewById(R.id.tvProductTitle)).getText().toString());
        final PullToRefreshStaggeredGridView grid = AppHost.find(scenes.getWindow().getDecorView(), PullToRefreshStaggeredGridView.class);
        AppHost.waitUntil(() -> HomeLatestTest.titles(grid).contains(scene));
    }

    /** Once the first page (10) shows, the list at its end asks for the next; back at its top, it is pulled to refresh as that page comes, before it shows. */
    public static void pullAsTheNextPageComes(AbsListView list) throws Exception {
        // More than 10 rows means the first page of 10 is in.
        AppHost.waitUntil(() -> list.getCount() > 10);
        // Under the lock, scrolling to the end asks for the next page, but it cannot be answered
        // until the list is back at its top.
        synchronized (AppHost.server()) {
            list.setSelection(list.getCount() - 1);
            AppHost.idle();
            list.setSelection(0);
            AppHost.idle();
        }
        // A real pause after the lock is released, so the pull below overlaps the page that is
        // arriving.
        Thread.sleep(500);
        // The pull goes to the list's parent, the pull-to-refresh wrapper.
        AppHost.pull((View) list.getParent());
    }

    /** The names that the list's items show, from the first: the list scrolled through to its end (the app loads more there). */
    public static List<String> shown(AbsListView list) {
        TreeMap<Integer, String> names = new TreeMap<>();
        // nothing to scroll through before the first page shows
        boolean any = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            any |= name(list.getChildAt(i)) != null;
        }
        // Each selection step brings more rows into layout. Keying by adapter position keeps the
        // names in order and drops rows seen at several steps.
        for (int p = 0; any && p < list.getCount(); p++) {
            list.setSelection(p);
            AppHost.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View name = name(list.getChildAt(i));
                // Names that are not on screen are left out.
                if (name != null && name.isShown()) {
                    names.put(list.getPositionForView(name), ((TextView) name).getText().toString());
                }
            }
        }
        return new ArrayList<>(names.values());
    }

    /** The list's item that shows the name, scrolled into view. */
    public static View item(AbsListView list, String text) {
        for (int p = 0; p < list.getCount(); p++) {
            list.setSelection(p);
            AppHost.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View name = name(list.getChildAt(i));
                if (name != null && text.equals(((TextView) name).getText().toString())) {
                    // Returns the whole row, not its name view, so a tap hits the item itself.
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no item " + text);
    }

    public static View name(View item) {
        View name = item.findViewById(R.id.tvProductTitle);
        // tvProductTitle is tried first and tvName second. Returns null if the view has neither,
        // and callers skip those views.
        return name != null ? name : item.findViewById(R.id.tvName);
    }
}
