/*
 * Robolectric tests of the settings screen: a chosen language restarts main in that language,
 * favorites and history are cleared on the server (with a failure while the server is down), the
 * image disk cache shows its size and clears, share opens ShareActivity, and logout returns to a
 * logged-out Mine tab. restore runs after each test and puts back language entry 0, the logout and
 * a running server, because all three outlast a single test. The confirm helper taps a row,
 * confirms its dialog and waits for the result message.
 */
package com.evvonia.ijugou.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.helper.share.ui.ShareActivity;
import com.evvonia.ijugou.ui.login.LoginActivity;
import com.evvonia.ijugou.ui.main.MainActivity;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.LanguageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @After
    public void restore() throws Exception {
        // Resets the language to entry 0 so a language chosen here does not carry into later
        // tests.
        LanguageHelper.getInstance().changeLanguage(0, RuntimeEnvironment.getApplication());
        User.getInstance().logout();
        AppHost.serverDown(false);
    }

    @Test
    public void chosenLanguageReopensTheMainScreenInIt() throws Exception {
        Activity main = AppHost.main();
        AppHost.tap(main.findViewById(R.id.rlMine));
        AppHost.tap(ProfileTest.mine(main).findViewById(R.id.rlSetting));
        Activity setting = AppHost.next(main);
        assertTrue(setting instanceof SettingActivity);
        assertEquals(setting.getString(R.string.language_auto), ProfileTest.text(setting, R.id.tvLanguage));

        AppHost.tap(setting.findViewById(R.id.rlLanguage));
        Activity dialog = AppHost.next(setting);
        // The second entry of the language list is chosen. The test then expects main's home tab
        // to read "首页".
        AppHost.tap(((ViewGroup) dialog.findViewById(R.id.llLanguages)).getChildAt(1));
        AppHost.result(dialog, setting);
        // Setting finishes itself and starts MainActivity with both NEW_TASK and CLEAR_TASK.
        // Masking with task checks both flags whatever other flags the intent has.
        assertTrue(setting.isFinishing());
        Activity chinese = AppHost.next(setting);
        assertTrue(chinese instanceof MainActivity);
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, chinese.getIntent().getFlags() & task); // in place of the screens in the language before
        assertEquals("首页", ProfileTest.text(chinese, R.id.tvHome));
    }

    @Test
    public void clearingFavoritesAndHistoryEmptiesThemOnTheServer() throws Exception {
        AppHost.start();
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        AppHost.tap(setting.findViewById(R.id.rlClearFavorite)); // logged out: the login screen
        assertEquals(LoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        AppHost.login();
        HttpHelper http = HttpHelper.getInstance();
        // A favorite and a history entry are created through HttpHelper. Their keys are checked
        // before clearing so the later has() checks prove a change.
        http.favoriteRequest("2001", true);
        http.productRequest("112"); // opening a scene puts it in the history
        assertTrue(http.getFavoriteRequest("", 0, 10).has("products"));
        assertTrue(http.getHistoryRequest("", 0, 10).has("tags"));

        confirm(setting, R.id.rlClearFavorite, R.string.msg_clear_succeed);
        // After clearing, the favorites answer has no "products" key at all.
        assertFalse(http.getFavoriteRequest("", 0, 10).has("products"));
        // With the server down the history clear shows the failure message. After the server is
        // back, the same row succeeds.
        AppHost.serverDown(true);
        confirm(setting, R.id.rlClearHistory, R.string.msg_clear_failed);
        AppHost.serverDown(false);
        confirm(setting, R.id.rlClearHistory, R.string.msg_clear_succeed);
        assertFalse(http.getHistoryRequest("", 0, 10).has("tags"));
    }

    @Test
    public void imageCacheShowsItsSizeAndClears() throws Exception {
        AppHost.main();
        ImageLoader.getInstance().getDiskCache().getDirectory().mkdirs(); // the host may have removed it
        // A 200x200 bitmap is saved so that the size shown is not "0B".
        ImageLoader.getInstance().getDiskCache().save("http://example/a.png",
                Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String size = ProfileTest.text(setting, R.id.tvCacheSize);
        assertFalse(size.equals("0B"));
        AppHost.tap(setting.findViewById(R.id.rlClearCache));
        // The finished message has the size shown before the clear put into it.
        assertTrue(AppHost.shows(setting.getWindow().getDecorView(),
                setting.getString(R.string.setting_clear_cache_finished, size)));
        assertEquals("0B", ProfileTest.text(setting, R.id.tvCacheSize));

        // the folder of the cache gone (the system may remove it): the screen opens and has nothing to clear
        File folder = ImageLoader.getInstance().getDiskCache().getDirectory();
        // The files go first because File.delete removes only an empty folder.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A screen opened with no cache folder shows "0B", and its clear button reports that
        // nothing needs clearing.
        assertEquals("0B", ProfileTest.text(again, R.id.tvCacheSize));
        AppHost.tap(again.findViewById(R.id.rlClearCache));
        assertTrue(AppHost.shows(again.getWindow().getDecorView(), again.getString(R.string.setting_clear_cache_no_need)));
    }

    @Test
    public void shareOpensTheShareScreenWithTheApp() throws Exception {
        AppHost.start();
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        AppHost.tap(setting.findViewById(R.id.rlShare));
        Activity share = AppHost.next(setting);
        assertTrue(share instanceof ShareActivity);
        // The share screen gets the app name as its title and no pid extra.
        assertEquals(setting.getString(R.string.app_name), share.getIntent().getStringExtra("title"));
        assertNull(share.getIntent().getStringExtra("pid"));
    }

    @Test
    public void logoutReturnsToMineLoggedOut() throws Exception {
        Activity main = AppHost.main();
        AppHost.login();
        AppHost.tap(main.findViewById(R.id.rlMine));
        View mine = ProfileTest.mine(main);
        // The logged-in header is checked first so that the swap after logout is a real change.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.rlHeaderLogined).getVisibility());
        AppHost.tap(mine.findViewById(R.id.rlSetting));
        Activity setting = AppHost.next(main);
        AppHost.tap(setting.findViewById(R.id.tvLogout));
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        assertFalse(User.getInstance().isLogined());
        assertTrue(setting.isFinishing());
        // Logout ends the user, finishes setting and returns logout=true. Handing that result to
        // main swaps the Mine headers.
        assertTrue(shadowOf(setting).getResultIntent().getBooleanExtra("logout", false));
        AppHost.result(setting, main);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.rlHeaderUnlogined).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.rlHeaderLogined).getVisibility());
    }

    /** Taps the row, confirms its dialog, and waits for the message. */
    private static void confirm(Activity setting, int row, int message) throws Exception {
        AppHost.tap(setting.findViewById(row));
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        AppHost.waitUntil(() -> AppHost.shows(setting.getWindow().getDecorView(), setting.getString(message)));
        // Moving the main looper on five seconds lets the message go. Otherwise the next confirm,
        // which may wait for the same msg_clear_succeed text, would find the old one and return at
        // once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // the message goes
    }
}
