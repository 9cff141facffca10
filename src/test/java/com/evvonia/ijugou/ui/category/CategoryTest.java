package com.evvonia.ijugou.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.helper.other.LoadingFooterView;
import com.evvonia.ijugou.ui.home.HomeShowsAndStarsTest;
import com.evvonia.ijugou.ui.login.LoginActivity;
import com.evvonia.ijugou.ui.product.contrast_price.ContrastPriceActivity;
import com.evvonia.ijugou.util.HttpHelper;

import ijugou.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the list reports its first scroll while it is empty
    public void categoryTabsShowTheirProductsPageByPage() throws Exception {
        Activity main = AppHost.main();
        View category = categoryPage(main);
        PagerSlidingTabStrip tabs = AppHost.find(category, PagerSlidingTabStrip.class);
        final AbsListView clothing = AppHost.find(current(category), AbsListView.class);
        // 12 clothes: a page of 10, the rest when the grid reaches its end
        final TextView completed = (TextView) AppHost.find(clothing, LoadingFooterView.class).findViewById(R.id.tvCompleted);
        // The completed footer being shown marks the end of paging, so it is checked together with
        // the count. That way the test also proves that the list stopped asking for more pages.
        AppHost.waitUntil(() -> titles(clothing).size() == 12 && completed.isShown());
        assertEquals("Camel wool coat", titles(clothing).get(0));
        assertEquals("Oversized hoodie", titles(clothing).get(11));

        // The strip's first child holds the tab views, and index 1 is the second tab. Its text is
        // compared without case against the Bag name resource.
        TextView bagTab = (TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(1);
        assertTrue(bagTab.getText().toString().equalsIgnoreCase(main.getString(R.string.category_name_bag)));
        AppHost.tap(bagTab);
        // The current page is looked up again after the tap, because each tab has its own page and
        // grid.
        final AbsListView bags = AppHost.find(current(category), AbsListView.class);
        AppHost.waitUntil(() -> titles(bags).size() == 4);
        assertTrue(titles(bags).contains("Canvas tote"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPullToRefreshAsTheNextPageComesShowsEachProductOnce() throws Exception {
        final AbsListView clothing = AppHost.find(current(categoryPage(AppHost.main())), AbsListView.class);
        // The shared home helper pulls to refresh while the grid's next page is still on its way.
        HomeShowsAndStarsTest.pullAsTheNextPageComes(clothing);
        // Exactly 12, with the same first and last titles as a plain load, means that no product
        // was listed twice or lost when the refresh and the page answer crossed.
        AppHost.waitUntil(() -> titles(clothing).size() == 12);
        assertEquals("Camel wool coat", titles(clothing).get(0));
        assertEquals("Oversized hoodie", titles(clothing).get(11));
    }

    @Test
    public void favoriteOnAndOffBuyOpensTheShopAndCompareListsTheShops() throws Exception {
        // The server handle is kept so that like counts can be read directly, apart from what the
        // grid shows.
        StubServer server = AppHost.server();
        Activity main = AppHost.main();
        // Logged out after the start, so the first favorite tap takes the logged-out path.
        User.getInstance().logout();
        View category = categoryPage(main);
        final AbsListView grid = AppHost.find(current(category), AbsListView.class);
        AppHost.waitUntil(() -> titles(grid).contains("Camel wool coat"));

        // logged out: the favorite asks for the login
        AppHost.tap(item(grid, "Camel wool coat").findViewById(R.id.rlFavorite));
        // Instead of a like, the tap starts LoginActivity, and the server's count for 2001 stays
        // at 0.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.likeCount("2001"));

        AppHost.login();
        // The grid is awaited again after the login, and the coat's view is taken only then, so
        // both toggles act on the current card.
        AppHost.waitUntil(() -> titles(grid).contains("Camel wool coat"));
        final View coat = item(grid, "Camel wool coat");
        AppHost.tap(coat.findViewById(R.id.rlFavorite));
        // The card's count text follows the server: 0 to 1 to 0, with likeCount("2001") checked
        // after each answer.
        AppHost.waitUntil(() -> "1".equals(count(coat)));
        assertEquals(1, server.likeCount("2001"));
        AppHost.tap(coat.findViewById(R.id.rlFavorite));
        AppHost.waitUntil(() -> "0".equals(count(coat)));
        assertEquals(0, server.likeCount("2001"));

        // buy: the main shop's page in the browser
        AppHost.tap(coat.findViewById(R.id.tvShopping));
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        String page = HttpHelper.getInstance().httpGet(shop.getDataString());
        assertTrue(page, page.contains("Camel wool coat") && page.contains("¥1299"));

        // compare: the product's three shops
        AppHost.tap(coat.findViewById(R.id.tvContrastPrice));
        // next opens the activity that main started last, here the compare screen. Its recycler
        // must list the three shops.
        Activity compare = AppHost.next(main);
        assertTrue(compare instanceof ContrastPriceActivity);
        RecyclerView shops = (RecyclerView) compare.findViewById(R.id.rvProducts);
        assertEquals(3, shops.getAdapter().getItemCount());
        assertEquals("Camel wool coat", ((TextView) compare.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void withTheServerDownTheGridShowsTheErrorAndItsRetryLoadsTheProducts() throws Exception {
        Activity main = AppHost.main();
        final View page;
        final View error;
        // The server is made unreachable before the page is first opened, so its first load fails
        // into the error view. The finally puts the URL back even if the wait times out.
        AppHost.serverDown(true);
        try {
            page = current(categoryPage(main));
            error = page.findViewById(R.id.rlErrorRoot);
            AppHost.waitUntil(error::isShown);
        } finally {
            AppHost.serverDown(false);
        }
        // Tapping the error view retries the load. Once the coat is listed, the error view must be
        // hidden.
        AppHost.tap(error);
        AppHost.waitUntil(() -> titles(AppHost.find(page, AbsListView.class)).contains("Camel wool coat"));
        assertTrue(!error.isShown());
    }

    /** Taps the Category tab of the main screen and returns the category page. */
    static View categoryPage(Activity main) {
        // The tap's idle lets the category fragment attach. It is then found among the support
        // fragment manager's fragments, and its root view is returned.
        AppHost.tap(main.findViewById(R.id.rlCategory));
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no category page");
    }

    /** The page of the category that the tabs show. */
    static View current(View category) {
        return HomeShowsAndStarsTest.current(category);
    }

    static List<String> titles(AbsListView grid) {
        return HomeShowsAndStarsTest.shown(grid);
    }

    static View item(AbsListView grid, String title) {
        return HomeShowsAndStarsTest.item(grid, title);
    }

    static String count(View item) {
        // The favorite count text of a product card, e.g. "1" after one like.
        return ((TextView) item.findViewById(R.id.tvFavoriteCount)).getText().toString();
    }
}
