/*
 * Runs the login screen against the test server through AppHost. It covers a login kept across a
 * simulated restart until logout, and a timer that logs in again before a short token lifetime
 * runs out. It also covers the toast shown for each kind of failed login, the forgotten-password
 * flow with its mailed new password, and a reset that completes after the screen is destroyed.
 * Helpers type into fields, read texts, read the latest dialog's message and wait for a toast. The
 * @After step turns the server back on and logs out, so each test starts as a guest with the
 * server up, whatever the previous one did.
 */
package com.evvonia.ijugou.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;
import com.evvonia.ijugou.ui.main.MainActivity;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.SHA1Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static final String PWD = "secret1"; // AppHost.login()'s password

    @After
    public void tearDown() throws Exception {
        AppHost.serverDown(false);
        User.getInstance().logout();
    }

    @Test
    public void loginFromMineIsKeptForTheNextStartUntilLogout() throws Exception {
        Activity main = AppHost.main();
        String email = AppHost.login();
        User.getInstance().logout();
        // Logging out first makes the Mine tab offer its login link, while the email field is
        // still filled from the saved account.
        AppHost.tap(main.findViewById(R.id.rlMine));
        AppHost.tap(main.findViewById(R.id.tvLogin));
        Activity login = AppHost.next(main);
        assertEquals(email, text(login, R.id.etEmail)); // the last account is offered
        type(login, R.id.etPwd, PWD);
        AppHost.tap(login.findViewById(R.id.tvLogin));
        AppHost.runServices();
        AppHost.waitUntil(login::isFinishing);
        // The logged-in header must become visible on the main screen once the login completes.
        AppHost.waitUntil(() -> main.findViewById(R.id.rlHeaderLogined).getVisibility() == View.VISIBLE);
        assertTrue(text(main, R.id.tvName).startsWith("user"));
        // serverSeesUser must now be true: the app's token belongs to the account.
        assertTrue(serverSeesUser());

        // the process ends (memory lost, saved account kept); the next start logs in with it
        User.getInstance().setIsLogined(false);
        // Both the flag and the token are cleared: with the token kept, the server would still see
        // the user and the check below would pass without any new login.
        HttpHelper.getInstance().setAccessToken(null);
        assertTrue(AppHost.start() instanceof MainActivity);
        assertTrue(User.getInstance().isLogined());
        assertTrue(serverSeesUser());

        User.getInstance().logout(); // as the settings screen does; the next start is a guest's
        // The token is cleared again so that any token after this start comes from the start-up
        // alone.
        HttpHelper.getInstance().setAccessToken(null);
        assertTrue(AppHost.start() instanceof MainActivity);
        assertFalse(User.getInstance().isLogined());
        // The counter request for 2001 must come back with that pid, so requests still work as a
        // guest, while the server no longer sees a user.
        assertEquals("2001", HttpHelper.getInstance().getCounterRequest("2001").optString("pid"));
        assertFalse(serverSeesUser());
    }

    @Test
    public void theTimerLogsInAgainBeforeTheServerLetsALoginExpire() throws Exception {
        // A 1.5-second token lifetime makes logins expire during the test; the finally puts back
        // 30 minutes for later tests.
        AppHost.server().setTokenLifetime(1500);
        try {
            AppHost.start();
            User.getInstance().cancelLoginTimer(); // a new process: no login yet
            User.getInstance().startLoginTimer(); // as the main screen does
            // Done first as a guest, where a working counter request shows that the token is
            // valid.
            assertRenewed(() -> "2001".equals(HttpHelper.getInstance().getCounterRequest("2001").optString("pid")));

            AppHost.login();
            User.getInstance().startLoginTimer(); // as the login screen does
            assertRenewed(LoginTest::serverSeesUser);
        } finally {
            AppHost.server().setTokenLifetime(30 * 60 * 1000);
        }
    }

    @Test
    public void loginErrorsAreToldAndTheScreenStaysOpen() throws Exception {
        AppHost.start();
        // An account is made and logged out so its email exists for the wrong-password case.
        String email = AppHost.login();
        User.getInstance().logout();
        // nanoTime keeps the made-up emails new on every run, so the server has never seen them.
        String unknown = "nobody." + System.nanoTime() + "@example.com";
        String inactive = "new." + System.nanoTime() + "@example.com";
        // registerRequest without activation gives an account that exists but cannot log in yet.
        HttpHelper.getInstance().registerRequest(inactive, "new", SHA1Helper.sha1(PWD), "", "", ""); // not activated
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each expected toast is the failed-login line, a newline, then the reason.
        String failed = login.getString(R.string.login_msg_login_failed) + "\n";
        String bad = failed + login.getString(R.string.login_msg_invalid_account_or_incorrect_pwd);

        assertLoginTells(login, unknown, PWD, bad);
        assertLoginTells(login, email, "wrong1", bad);
        assertLoginTells(login, inactive, PWD, failed + login.getString(R.string.login_msg_inactivated_user));
        // With the server down, the reason is the connection failure; after all four cases the
        // user must still not be logged in.
        AppHost.serverDown(true);
        assertLoginTells(login, email, PWD, failed + login.getString(R.string.msg_connect_server_failed));
        assertFalse(User.getInstance().isLogined());

        type(login, R.id.etPwd, "");
        assertFalse(login.findViewById(R.id.tvLogin).isEnabled()); // an empty field: no login
    }

    @Test
    public void aForgottenPasswordIsMailedAndTheNewOneLogsIn() throws Exception {
        AppHost.start();
        String email = AppHost.login();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An empty email makes the forgot-password link show a prompt dialog instead of sending a
        // request.
        type(login, R.id.etEmail, "");
        AppHost.tap(login.findViewById(R.id.tvForgetPwd));
        assertEquals(login.getString(R.string.forget_pwd_prompt), dialogText());

        // An unknown email must get the failure toast.
        type(login, R.id.etEmail, "nobody." + System.nanoTime() + "@example.com");
        AppHost.tap(login.findViewById(R.id.tvForgetPwd));
        waitForToast(login, login.getString(R.string.forget_pwd_failed));

        type(login, R.id.etEmail, email);
        AppHost.tap(login.findViewById(R.id.tvForgetPwd));
        // The success dialog is polled because the reply arrives after the tap returns.
        AppHost.waitUntil(() -> login.getString(R.string.forget_pwd_succeed).equals(dialogText()));
        assertFalse(User.getInstance().isLogined()); // the old password is forgotten
        // The server's last mail to this address holds a link from its first http onward; the page
        // it leads to shows the new password between <b> and </b>.
        String mail = AppHost.server().lastMail(email);
        String page = HttpHelper.getInstance().httpGet(mail.substring(mail.indexOf("http")));
        // For a page holding "<b>x7k2</b>" this gives x7k2: the start skips the 3 characters of
        // the opening tag.
        String pwd = page.substring(page.indexOf("<b>") + 3, page.indexOf("</b>"));

        type(login, R.id.etPwd, pwd);
        AppHost.tap(login.findViewById(R.id.tvLogin));
        AppHost.runServices();
        AppHost.waitUntil(login::isFinishing);
        assertEquals(email, User.getInstance().getEmail());
        assertTrue(serverSeesUser());
    }

    @Test
    public void aResetAskedForJustBeforeLeavingTheScreenStillGoesThrough() throws Exception {
        AppHost.start();
        // A fresh account for each run, so the reset below is the first one the server sees for
        // it.
        String email = "reset." + System.nanoTime() + "@example.com";
        HttpHelper.getInstance().registerRequest(email, "reset", SHA1Helper.sha1(PWD), "", "", "");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.etEmail, email);
        synchronized (AppHost.server()) { // the server answers under its lock: here, after the screen is gone
            AppHost.tap(login.get().findViewById(R.id.tvForgetPwd));
            // The screen goes through pause, stop and destroy while the server is held, so the
            // reply can only arrive after the screen is gone.
            login.pause().stop().destroy();
        }
        // The reset must still store the email on the user while leaving them logged out.
        AppHost.waitUntil(() -> email.equals(User.getInstance().getEmail()));
        assertFalse(User.getInstance().isLogined());
    }

    private static void assertLoginTells(Activity login, String email, String pwd, String message) throws Exception {
        // Clearing the last toast first keeps a toast from the previous case from satisfying this
        // case's wait.
        ToastHelper.cancel();
        type(login, R.id.etEmail, email);
        type(login, R.id.etPwd, pwd);
        AppHost.tap(login.findViewById(R.id.tvLogin));
        AppHost.runServices();
        waitForToast(login, message);
        // The login button is enabled again after a failure; waiting for it keeps the next case
        // from typing while a request is still running.
        AppHost.waitUntil(() -> login.findViewById(R.id.tvLogin).isEnabled());
        assertFalse(login.isFinishing());
    }

    /** The login expires on the server; 10 minutes on, the timer has logged in again. */
    private static void assertRenewed(java.util.concurrent.Callable<Boolean> loggedIn) throws Exception {
        // 1600 ms is just past the 1500 ms token lifetime, so the old token must already fail
        // here.
        Thread.sleep(1600);
        assertFalse(loggedIn.call());
        // idleFor moves the main looper's clock on by 10 minutes, running the timer's posted tasks
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        AppHost.waitUntil(loggedIn);
    }

    /** The app's token is a user's (favorites are for accounts only). */
    static boolean serverSeesUser() {
        // The favorites list is requested with an empty argument, 0 and 10; only a reply whose
        // message is Unauthorized counts as no user.
        return !"Unauthorized".equals(HttpHelper.getInstance().getFavoriteRequest("", 0, 10).optString("message"));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no dialog has been shown or the latest one is closed, so a wait on it
     * keeps polling.
     */
    static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString();
    }

    static void waitForToast(Activity activity, String text) throws Exception {
        // The toast is looked for as text under the activity's decor view, polled until it shows.
        AppHost.waitUntil(() -> AppHost.shows(activity.getWindow().getDecorView(), text));
    }
}
