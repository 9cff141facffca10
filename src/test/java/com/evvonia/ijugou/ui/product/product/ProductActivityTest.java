/*
 * Robolectric tests of ProductActivity, which shows a scene's products. They cover prices,
 * descriptions and thumbnails, buying through a browser intent, price comparison, favorites for
 * guests and users, the error view, and refreshing. open starts the screen by clicking the image
 * of a real GVSceneAdapter card, so it gets the same intent a tap in the app would give. Some
 * tests hold StubServer's lock, under which it serves, to hold back an answer while a tap or a
 * departure happens. The prices and texts expected for scenes 101 to 104 are data the stub server
 * returns.
 */
package com.evvonia.ijugou.ui.product.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.SceneItem;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.login.LoginActivity;
import com.evvonia.ijugou.ui.product.contrast_price.ContrastPriceActivity;
import com.evvonia.ijugou.ui.scene.GVSceneAdapter;
import com.evvonia.ijugou.util.HttpHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import ijugou.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    /** Opens the products of a scene as a tap on its card does (GVSceneAdapter), and waits for them. */
    public static ProductActivity open(Activity from, String sid) throws Exception {
        SceneItem scene = new SceneItem();
        scene.sid = sid;
        scene.title = "Moon Harbor";
        scene.imgUrl = HttpHelper.getInstance().sceneImgUrl(sid);
        // 4 / 3.0 is a double division, giving about 1.333. With 4 / 3 it would be the integer 1.
        scene.ratio = 4 / 3.0;
        ArrayList<SceneItem> scenes = new ArrayList<>();
        scenes.add(scene);
        // A null convertView makes the adapter inflate a new card. The FrameLayout only serves as
        // its parent for layout.
        View card = new GVSceneAdapter(scenes, from).getView(0, null, new FrameLayout(from));
        card.findViewById(R.id.ivScene).performClick();
        return (ProductActivity) AppHost.next(from);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSceneProductsAndLeadsToTheShopAndThePriceComparison() throws Exception {
        final ProductActivity product = open(AppHost.main(), "101");
        // The first product's price appearing marks the end of the load.
        AppHost.waitUntil(() -> "¥1299".equals(text(product, R.id.tvPrice)));
        assertEquals("Long double-breasted coat in camel wool.", text(product, R.id.tvDesc));
        assertEquals("Moon Harbor", text(product, R.id.tvProductTitle));
        // scene 101 has three products: three of the five thumbnails show
        assertEquals(View.VISIBLE, product.findViewById(R.id.ivProduct3).getVisibility());
        assertEquals(View.GONE, product.findViewById(R.id.ivProduct4).getVisibility());

        // Clicking the second thumbnail switches the price and the description to that product.
        product.findViewById(R.id.ivProduct2).performClick();
        AppHost.idle();
        assertEquals("¥259", text(product, R.id.tvPrice));
        assertEquals("Loose cotton sweater with navy stripes.", text(product, R.id.tvDesc));

        // buy: the shop's page of the product shown, in the browser
        AppHost.tap(product.findViewById(R.id.tvShopping));
        Intent buy = shadowOf(product).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The buy link carries sid 3004, the product now shown. Fetching it returns a page naming
        // that product.
        assertTrue(buy.getDataString().endsWith("/shopping_url?sid=3004"));
        assertTrue(HttpHelper.getInstance().httpGet(buy.getDataString()).contains("Striped knit sweater"));

        // compare: the product's two shops
        AppHost.tap(product.findViewById(R.id.tvContrastPrice));
        Activity contrast = AppHost.next(product);
        assertTrue(contrast instanceof ContrastPriceActivity);
        assertEquals("Striped knit sweater", text(contrast, R.id.tvTitle));
        // The comparison screen lists two shops for this product.
        assertEquals(2, ((RecyclerView) contrast.findViewById(R.id.rvProducts)).getAdapter().getItemCount());
    }

    @Test
    public void buyWhileAPullToRefreshReadsTheProductsOpensTheShop() throws Exception {
        StubServer server = AppHost.server();
        final ProductActivity product = open(AppHost.main(), "101");
        AppHost.waitUntil(() -> "¥1299".equals(text(product, R.id.tvPrice)));
        final PullToRefreshBase<?> pull = (PullToRefreshBase<?>) product.findViewById(R.id.svRoot);
        synchronized (server) { // the server answers (it serves under this lock) once the buy is done
            AppHost.pull(pull);
            // The thirty idle calls give the refresh time to reach its download while the server
            // cannot answer.
            for (int frame = 0; frame < 30; frame++) {
                AppHost.idle(); // the refresh's animation ends, its download starts
            }
            AppHost.tap(product.findViewById(R.id.tvShopping));
            // During the refresh, buy still opens sid 3001, the first product, which was shown
            // before the pull.
            assertTrue(shadowOf(product).getNextStartedActivity().getDataString().endsWith("/shopping_url?sid=3001"));
        }
        // Once the lock is released the server answers and the refresh must end.
        AppHost.waitUntil(() -> !pull.isRefreshing());
    }

    @Test
    public void leavingRightAfterAFavoriteTapEndsItsRequestQuietly() throws Exception {
        Activity host = AppHost.main();
        AppHost.login();
        final StubServer server = AppHost.server();
        final ProductActivity product = open(host, "103");
        AppHost.waitUntil(() -> "¥389".equals(text(product, R.id.tvPrice)));
        final int likes = server.likeCount("2004");
        // A one-element array lets the lambda store the exception, since the variable must stay
        // effectively final. The handler catches an uncaught exception from any thread.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            synchronized (server) { // the server answers (it serves under this lock) once the user has left
                // Favorite is tapped and the screen left while the server is held, so the answer
                // arrives after the user has gone.
                AppHost.tap(product.findViewById(R.id.llFavorite));
                product.findViewById(R.id.ivReturn).performClick();
            }
            // The wait stops early on a crash, or once the server has counted the like.
            AppHost.waitUntil(() -> crash[0] != null || server.likeCount("2004") == likes + 1);
            Thread.sleep(300); // the answer reaches the app
            AppHost.idle();
        } finally {
            // The earlier handler is restored in finally so later tests keep it, even when the
            // wait fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
        assertEquals(likes + 1, server.likeCount("2004"));
    }

    @Test
    public void aShopOfAShopsListOpensItsOwnLink() throws Exception {
        Activity host = AppHost.main();
        Intent intent = new Intent(host, ContrastPriceActivity.class);
        intent.putExtra("title", "Striped knit sweater");
        // A single shop is passed as JSON with a shopping_url of its own, which its row must open.
        intent.putExtra("shops", "[{\"price\": \"¥259\", \"source\": \"淘宝\", \"img_url\": \"" + HttpHelper.getInstance().shopImgUrl("3004")
                + "\", \"shopping_url\": \"https://shop.example.com/item/3004\"}]");
        Activity contrast = Robolectric.buildActivity(ContrastPriceActivity.class, intent).setup().get();
        AppHost.idle();
        AppHost.tap(((RecyclerView) contrast.findViewById(R.id.rvProducts)).getChildAt(0));
        assertEquals("https://shop.example.com/item/3004", shadowOf(contrast).getNextStartedActivity().getDataString());
    }

    @Test
    public void favoriteAsksAGuestToLogInAndTurnsOnAndOffForAUser() throws Exception {
        Activity host = AppHost.main();
        User.getInstance().logout();
        StubServer server = AppHost.server();
        final ProductActivity product = open(host, "102");
        AppHost.waitUntil(() -> "¥199".equals(text(product, R.id.tvPrice)));
        View favorite = product.findViewById(R.id.llFavorite);

        final int likes = server.likeCount("2003"); // other accounts' favorites
        assertEquals(String.valueOf(likes), text(product, R.id.tvFavoriteCount));

        // A guest's tap only starts LoginActivity and leaves the server's count unchanged.
        AppHost.tap(favorite);
        Intent login = shadowOf(product).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(likes, server.likeCount("2003"));

        AppHost.login();
        // Each tap by a logged-in user toggles the favorite. The count goes from likes to likes +
        // 1 and back.
        AppHost.tap(favorite);
        AppHost.waitUntil(() -> String.valueOf(likes + 1).equals(text(product, R.id.tvFavoriteCount)));
        assertEquals(likes + 1, server.likeCount("2003"));

        AppHost.tap(favorite);
        AppHost.waitUntil(() -> String.valueOf(likes).equals(text(product, R.id.tvFavoriteCount)));
        assertEquals(likes, server.likeCount("2003"));
    }

    @Test
    public void anUnansweredLoadShowsTheErrorViewThenRefreshLoadsAgain() throws Exception {
        Activity host = AppHost.main();
        final ProductActivity product;
        // serverDown is undone in finally, so the server runs again even if the error view never
        // appears.
        AppHost.serverDown(true);
        try {
            product = open(host, "104");
            AppHost.waitUntil(() -> product.findViewById(R.id.rlErrorRoot).getVisibility() == View.VISIBLE);
        } finally {
            AppHost.serverDown(false);
        }
        // Tapping the error view loads again and hides it once the price arrives.
        AppHost.tap(product.findViewById(R.id.rlErrorRoot));
        AppHost.waitUntil(() -> "¥499".equals(text(product, R.id.tvPrice)));
        assertEquals(View.GONE, product.findViewById(R.id.rlErrorRoot).getVisibility());

        // pull to refresh reads the products again: a share counted meanwhile shows, no product twice
        int shares = AppHost.server().shareCount("2005");
        // The share is counted on the server directly, so only a fresh read can show shares + 1.
        HttpHelper.getInstance().shareRequest("2005");
        AppHost.pull(product.findViewById(R.id.svRoot));
        AppHost.waitUntil(() -> String.valueOf(shares + 1).equals(text(product, R.id.tvShareCount)));
        // Scene 104 shows two thumbnails before and after the refresh, so no product is added
        // twice.
        assertEquals(View.VISIBLE, product.findViewById(R.id.ivProduct2).getVisibility());
        assertEquals(View.GONE, product.findViewById(R.id.ivProduct3).getVisibility());
    }
}
