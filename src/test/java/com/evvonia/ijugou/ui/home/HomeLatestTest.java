/*
 * Checks the Latest page of the Home tab against the test server. It covers the staggered scene
 * grid and its banner, loading more until the footer's completed text shows, the go-to-top button,
 * pull to refresh, the error view with its retry, and that two quick login changes do not show any
 * scene twice. Scene cards are read from the grid's child views by their shown titles, sorted top
 * then left by titles, and found by exact title by card. The last test recreates a
 * FragmentActivity holding both HeaderImageFragment classes to check that they come back after a
 * configuration change.
 */
package com.evvonia.ijugou.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.SceneItem;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.helper.other.LoadingFooterView;
import com.evvonia.ijugou.ui.helper.other.LoadingInfoView;
import com.evvonia.ijugou.ui.product.product.ProductActivity;
import com.melnykov.fab.FloatingActionButton;

import cn.bingoogolapple.bgabanner.BGABanner;
import libs.PullToRefresh.PullToRefreshStaggeredGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Home, Latest: the scene grid (ui.scene.SceneFragment) with its banner. */
@RunWith(RobolectricTestRunner.class)
public class HomeLatestTest {

    @Test
    public void bannerAndScenesLoadMoreToTheEndGoToTopAndASceneOpensItsProducts() throws Exception {
        Activity main = AppHost.main();
        final PullToRefreshStaggeredGridView grid = AppHost.find(main.getWindow().getDecorView(), PullToRefreshStaggeredGridView.class);
        // The first load is asynchronous, so the test waits for any title before reading the
        // banner and the grid.
        AppHost.waitUntil(() -> !titles(grid).isEmpty());
        // the homepage scenes fill the banner; the others the grid (season 0: an episode number)
        BGABanner banner = AppHost.find(grid, BGABanner.class);
        assertEquals(2, banner.getItemCount());
        // getTips gives the banner's captions by position, the first one here.
        assertEquals("Weekend Market Han Yuri", banner.getTips().get(0));
        assertEquals("Kitchen Kings Zhou Wei 第30集", titles(grid).get(0));
        assertFalse(titles(grid).contains("Weekend Market Han Yuri 第12集"));

        final TextView completed = (TextView) AppHost.find(grid, LoadingFooterView.class).findViewById(R.id.tvCompleted);
        // The completed text stays hidden while more pages remain to load.
        assertFalse(completed.isShown());
        // Each round drags the grid up by half its height, scrolling down so the grid loads its
        // next page at the end; it stops once the completed text shows and the last page's scene
        // is among the titles.
        AppHost.waitUntil(() -> {
            AppHost.drag(grid, -grid.getHeight() / 2);
            return completed.isShown() && titles(grid).contains("Moon Harbor Han Yuri S1E2");
        });

        // back to the top: the button shows when the finger goes down the grid, and takes it to the first scene
        FloatingActionButton top = (FloatingActionButton) ((View) grid.getParent()).findViewById(R.id.goToTopButton);
        AppHost.drag(grid.getRefreshableView(), 60);
        assertTrue(top.isVisible());
        AppHost.tap(top);
        // idle runs the queued scroll and hide steps before the top and visibility checks.
        AppHost.idle();
        assertTrue(grid.getRefreshableView().isAtTop());
        assertFalse(top.isVisible());

        // a pull to refresh brings the scenes back, and their cards open their products as before
        AppHost.drag(grid, 400);
        // The 400-pixel downward drag above starts pull to refresh; the wait covers both the
        // refresh ending and the grid filling again.
        AppHost.waitUntil(() -> !grid.isRefreshing() && !titles(grid).isEmpty());
        // The tap goes to the card's ivScene image, and the started intent must name
        // ProductActivity with that scene's sid, 116.
        AppHost.tap(card(grid, "Kitchen Kings Zhou Wei 第30集").findViewById(R.id.ivScene));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("116", intent.getStringExtra("sid"));
    }

    @Test
    public void pullToRefreshWithTheServerDownShowsTheErrorAndItsRetryLoadsAgain() throws Exception {
        Activity main = AppHost.main();
        final PullToRefreshStaggeredGridView grid = AppHost.find(main.getWindow().getDecorView(), PullToRefreshStaggeredGridView.class);
        AppHost.waitUntil(() -> !titles(grid).isEmpty());
        final View error = AppHost.find((View) grid.getParent(), LoadingInfoView.class).findViewById(R.id.rlErrorRoot);
        // The server is turned back on in finally even if an assertion fails, so later tests do
        // not run against a dead server.
        AppHost.serverDown(true);
        try {
            AppHost.drag(grid, 400);
            // The refresh must end with the error view shown, and the grid must then hold no
            // titles.
            AppHost.waitUntil(() -> error.isShown() && !grid.isRefreshing());
            assertTrue(titles(grid).isEmpty());
        } finally {
            AppHost.serverDown(false);
        }
        // Tapping the error view is the retry: it must load the first page again and hide the
        // error.
        AppHost.tap(error);
        AppHost.waitUntil(() -> !titles(grid).isEmpty());
        assertEquals("Kitchen Kings Zhou Wei 第30集", titles(grid).get(0));
        assertFalse(error.isShown());
    }

    @Test
    public void twoLoginChangesInARowLoadTheScenesOnce() throws Exception {
        Activity main = AppHost.main();
        final PullToRefreshStaggeredGridView grid = AppHost.find(main.getWindow().getDecorView(), PullToRefreshStaggeredGridView.class);
        AppHost.waitUntil(() -> !titles(grid).isEmpty());
        // each change of the login state refreshes the Home tab: two come together
        AppHost.login();
        // Logging in and logging out right after each other gives two refreshes close together;
        // the loop below checks that their pages do not both land in the grid.
        User.getInstance().logout();

        // each scene once: a title's card at one position of the grid only
        final Map<String, Set<Object>> places = new HashMap<>();
        final TextView completed = (TextView) AppHost.find(grid, LoadingFooterView.class).findViewById(R.id.tvCompleted);
        // Each round scrolls half a screen and maps every visible card's title to the ivScene tag
        // it carries; a scene loaded twice would show up under two tags.
        AppHost.waitUntil(() -> {
            AppHost.drag(grid, -grid.getHeight() / 2);
            ViewGroup views = grid.getRefreshableView();
            for (int i = 0; i < views.getChildCount(); i++) {
                View title = views.getChildAt(i).findViewById(R.id.tvProductTitle);
                if (title != null && title.isShown()) {
                    places.computeIfAbsent(((TextView) title).getText().toString(), t -> new HashSet<>())
                            .add(views.getChildAt(i).findViewById(R.id.ivScene).getTag()); // its position (GVSceneAdapter)
                }
            }
            // Stopping only at the bottom with the completed text shown means every page has
            // passed through the map.
            return completed.isShown() && grid.getRefreshableView().isAtBottom();
        });
        for (Map.Entry<String, Set<Object>> scene : places.entrySet()) {
            // Each title must map to exactly one position; the title is the assertion's message.
            assertEquals(scene.getKey(), 1, scene.getValue().size());
        }
        // The last page's scene must be there too, so the map is known to cover the whole list.
        assertTrue(places.containsKey("Moon Harbor Han Yuri S1E2"));
    }

    @Test
    public void headerPagesComeBackWhenTheSystemRecreatesTheirScreen() throws Exception {
        AppHost.main(); // the image loader
        // A bare FragmentActivity hosts both header fragments, the one from ui.scene and the one
        // from scene_bak, in its content frame.
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        SceneItem scene = new SceneItem();
        scene.sid = "112";
        com.evvonia.ijugou.ui.scene.HeaderImageFragment page = new com.evvonia.ijugou.ui.scene.HeaderImageFragment();
        page.setScene(scene);
        com.evvonia.ijugou.ui.product.scene_bak.HeaderImageFragment oldPage = new com.evvonia.ijugou.ui.product.scene_bak.HeaderImageFragment();
        oldPage.setScene(scene);
        FragmentManager fragments = screen.get().getSupportFragmentManager();
        fragments.beginTransaction().add(android.R.id.content, page).add(android.R.id.content, oldPage).commit();
        // executePendingTransactions adds both pages now, so they exist before the recreate.
        fragments.executePendingTransactions();

        screen.recreate(); // a rotation: the pages come back without their scenes
        AppHost.idle();
        // Two children in the content frame mean both pages were restored and built their views
        // even with no scene set.
        assertEquals(2, ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildCount());
    }

    /** The titles of the scene cards that the grid shows, from the top. */
    static List<String> titles(PullToRefreshStaggeredGridView grid) {
        // Only children with a shown tvProductTitle count, so children without a visible title are
        // left out.
        List<View> cards = new ArrayList<>();
        ViewGroup views = grid.getRefreshableView();
        for (int i = 0; i < views.getChildCount(); i++) {
            View title = views.getChildAt(i).findViewById(R.id.tvProductTitle);
            if (title != null && title.isShown()) {
                cards.add(views.getChildAt(i));
            }
        }
        // Sorting by top, then left, reads a two-column layout row by row: cards at top 0 with
        // lefts 0 and 360 come first, left then right, followed by a card at top 250.
        cards.sort((a, b) -> a.getTop() != b.getTop() ? a.getTop() - b.getTop() : a.getLeft() - b.getLeft());
        List<String> titles = new ArrayList<>();
        for (View card : cards) {
            titles.add(((TextView) card.findViewById(R.id.tvProductTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first laid-out child whose title matches, shown or not, and throws
     * AssertionError when no current child has it.
     */
    static View card(PullToRefreshStaggeredGridView grid, String title) {
        ViewGroup views = grid.getRefreshableView();
        for (int i = 0; i < views.getChildCount(); i++) {
            View t = views.getChildAt(i).findViewById(R.id.tvProductTitle);
            if (t != null && title.equals(((TextView) t).getText().toString())) {
                return views.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + title);
    }
}
