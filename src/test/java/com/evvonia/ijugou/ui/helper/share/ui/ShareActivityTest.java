/*
 * Drives ShareActivity from the product screen and from the app-sharing entry point, finding app
 * cards in its RecyclerView by their shown names. The first test shares a product to WeChat and
 * checks the request sent through the WeChat API. It then lets the reply pass through
 * WXEntryActivity, hands the share result back to the product screen, and waits for the server's
 * share count, and the screen's, to rise by one. The second test checks that QQ, QZone and Weibo
 * only show a coming-soon prompt and send nothing. It also checks that Moments sends to the
 * timeline and finishes with SHARE_RESULT true.
 */
package com.evvonia.ijugou.ui.helper.share.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.product.product.ProductActivity;
import com.evvonia.ijugou.ui.product.product.ProductActivityTest;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.ShareHelper;
import com.evvonia.ijugou.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.StandInWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /** The names on the app cards, in order. */
    static List<String> apps(Activity share) {
        // Only cards currently laid out as children are read, so the five-name check relies on
        // every card fitting on the screen.
        RecyclerView list = (RecyclerView) share.findViewById(R.id.rvShares);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvAppName)).getText().toString());
        }
        return names;
    }

    /**
     * name is a string resource id, compared with each card's tvAppName text; a card that is not
     * laid out is reported with AssertionError as if it were absent.
     */
    static void tapApp(Activity share, int name) {
        RecyclerView list = (RecyclerView) share.findViewById(R.id.rvShares);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (share.getString(name).equals(((TextView) card.findViewById(R.id.tvAppName)).getText().toString())) {
                AppHost.tap(card);
                return;
            }
        }
        throw new AssertionError("no card " + share.getString(name));
    }

    @Test
    public void aProductSharedOnWeChatIsCountedOnTheServer() throws Exception {
        final ProductActivity product = ProductActivityTest.open(AppHost.main(), "105");
        // The price text is waited for so the product has loaded before the count is read and the
        // share is tapped.
        AppHost.waitUntil(() -> ((TextView) product.findViewById(R.id.tvPrice)).getText().length() > 0);
        // The count is read before sharing, so the later check is relative and holds whatever
        // earlier tests left on the server.
        final int before = AppHost.server().shareCount("2006");

        AppHost.tap(product.findViewById(R.id.llShare));
        Activity share = AppHost.next(product);
        assertTrue(share instanceof ShareActivity);
        assertEquals(Arrays.asList(share.getString(R.string.share_app_wechat), share.getString(R.string.share_app_qq),
                share.getString(R.string.share_app_wechat_moment), share.getString(R.string.share_app_qq_zone),
                share.getString(R.string.share_app_weibo)), apps(share));

        tapApp(share, R.string.share_app_wechat);
        // lastRequest holds the request that the WeChat tap passed to the API; WXSceneSession
        // means a chat rather than the timeline.
        SendMessageToWX.Req sent = (SendMessageToWX.Req) StandInWXAPI.lastRequest;
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
        assertEquals("Trench coat", sent.message.title);
        assertEquals(HttpHelper.getInstance().getShareURL("2006"), ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
        // thumbData must not be empty: the web page share carries a thumbnail image.
        assertTrue(sent.message.thumbData.length > 0);

        // WeChat answers through WXEntryActivity; the share screen closes with a success
        assertTrue(AppHost.next(share) instanceof WXEntryActivity);
        assertTrue(share.isFinishing());
        // AppHost.result delivers the share screen's result to the product screen, after which the
        // server count is polled because it does not rise within this call.
        AppHost.result(share, product);
        AppHost.waitUntil(() -> AppHost.server().shareCount("2006") == before + 1);
        // The product screen must show the new count as plain text.
        assertEquals(String.valueOf(before + 1), ((TextView) product.findViewById(R.id.tvShareCount)).getText().toString());
    }

    @Test
    public void qqQZoneAndWeiboAreComingSoonMomentsGoesToTheTimeline() throws Exception {
        Activity main = AppHost.main();
        // shareSoftware opens the share screen from the main screen, with no product involved.
        ShareHelper.shareSoftware(main);
        Activity share = AppHost.next(main);
        // lastRequest is cleared so a request left over from an earlier test cannot fail the null
        // checks below.
        StandInWXAPI.lastRequest = null;

        for (int app : new int[] {R.string.share_app_qq, R.string.share_app_qq_zone, R.string.share_app_weibo}) {
            tapApp(share, app);
            assertTrue(AppHost.shows(share.getWindow().getDecorView(), share.getString(R.string.prompt_coming_soon)));
            assertFalse(share.isFinishing());
            // Each of the three apps must leave the screen open and send nothing to WeChat.
            assertNull(StandInWXAPI.lastRequest);
        }

        tapApp(share, R.string.share_app_wechat_moment);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) StandInWXAPI.lastRequest).scene);
        // AppHost.next moves on to the activity the share started, as in the first test; only then
        // is the share screen finishing with SHARE_RESULT true.
        AppHost.next(share);
        assertTrue(share.isFinishing());
        assertTrue(shadowOf(share).getResultIntent().getBooleanExtra("SHARE_RESULT", false));
    }
}
