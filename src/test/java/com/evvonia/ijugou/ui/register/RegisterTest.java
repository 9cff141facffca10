/*
 * Robolectric tests of the quick register screen SwiftRegisterActivity and the full
 * RegisterActivity against the server AppHost runs. They type into the fields, wait for the
 * screen's checks and the server's replies, and tap Register. The server is then used to show that
 * the account exists, is activated by the link in the mail it sent, and holds what was picked. The
 * helpers run in the order fill, assertRegistered, activate: fill types the four fields moving
 * focus as a user does, assertRegistered taps Register and confirms the activation dialog, and
 * activate follows the mailed link, after which login succeeds. tearDown brings the server back up
 * and logs out after every test, because the server's down state and the User singleton outlive a
 * test. tapAt is public because PadProfileTest uses it too.
 */
package com.evvonia.ijugou.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.login.LoginActivity;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.SHA1Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * The one password every account here gets; registerRequest and login take its SHA-1 hex, not
     * the plain text.
     */
    static final String PWD = "secret1";

    @After
    public void tearDown() throws Exception {
        AppHost.serverDown(false);
        User.getInstance().logout();
    }

    @Test
    public void registeringFromTheLoginScreenThenActivatingLetsTheNewAccountLogIn() throws Exception {
        AppHost.start();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.tap(login.findViewById(R.id.tvRegister));
        // Tapping tvRegister on the login screen must open SwiftRegisterActivity.
        Activity swift = AppHost.next(login);
        assertTrue(swift instanceof SwiftRegisterActivity);
        String email = newEmail();
        fill(swift, "Ann", email, PWD, PWD);
        assertRegistered(swift);
        // Passing the register screen's result back makes the login screen fill its e-mail field
        // with the new address.
        AppHost.result(swift, login);
        assertEquals(email, text(login, R.id.etEmail));

        // Login only succeeds once the account is activated through the mailed link.
        activate(email);
        type(login, R.id.etPwd, PWD);
        AppHost.tap(login.findViewById(R.id.tvLogin));
        AppHost.runServices();
        // runServices and then waiting for the login screen to close itself let the login complete
        // before the User checks.
        AppHost.waitUntil(login::isFinishing);
        assertTrue(User.getInstance().isLogined());
        assertEquals("Ann", User.getInstance().getName());
    }

    @Test
    public void swiftRegisterRefusesWhatCannotMakeAnAccount() throws Exception {
        AppHost.start();
        String taken = newEmail();
        // Registers an address straight through HttpHelper so the screen later finds it taken.
        HttpHelper.getInstance().registerRequest(taken, "Bob", SHA1Helper.sha1(PWD), "", "", "");
        Activity swift = Robolectric.buildActivity(SwiftRegisterActivity.class).setup().get();

        // An address with no dotted domain, a three-character password and a confirmation that
        // differs.
        fill(swift, "Ann", "ann@example", "abc", "abd");
        assertShows(swift, R.id.tvRegisteredEmail, R.string.register_email_validity);
        // A text id of 0 only checks that the password warnings are visible, not their wording.
        assertShows(swift, R.id.tvPwdLTM, 0);
        assertShows(swift, R.id.tvPwdNotSame, 0);
        assertFalse(swift.findViewById(R.id.btnRegister).isEnabled());

        fill(swift, "Ann", taken, PWD, PWD);
        // The taken-address warning appears only after the server answers, hence the wait.
        AppHost.waitUntil(() -> swift.findViewById(R.id.tvRegisteredEmail).isShown());
        assertShows(swift, R.id.tvRegisteredEmail, R.string.register_email_registered);
        assertFalse(swift.findViewById(R.id.btnRegister).isEnabled());

        String email = newEmail();
        fill(swift, "Ann", email, PWD, PWD);
        AppHost.waitUntil(() -> swift.findViewById(R.id.btnRegister).isEnabled());
        // what is typed in the field not yet left counts too
        EditText confirm = (EditText) swift.findViewById(R.id.etPwdConfirm);
        // The confirmation is changed while it still has focus: the button must turn off without
        // the field being left.
        confirm.requestFocus();
        confirm.setText("secret2");
        assertFalse(swift.findViewById(R.id.btnRegister).isEnabled());
        confirm.setText(PWD);
        EditText mail = (EditText) swift.findViewById(R.id.etEmail);
        mail.requestFocus();
        mail.setText("ann@example");
        assertFalse(swift.findViewById(R.id.btnRegister).isEnabled());
        fill(swift, "Ann", email, PWD, PWD);
        AppHost.waitUntil(() -> swift.findViewById(R.id.btnRegister).isEnabled());
        // With the server down, Register shows the connection-failure dialog, which is dismissed
        // before the next step.
        AppHost.serverDown(true);
        AppHost.tap(swift.findViewById(R.id.btnRegister));
        AppHost.waitUntil(() -> swift.getString(R.string.msg_connect_server_failed).equals(dialogText()));
        ShadowDialog.getLatestDialog().dismiss();

        AppHost.serverDown(false);
        HttpHelper.getInstance().registerRequest(email, "Bob", SHA1Helper.sha1(PWD), "", "", ""); // taken meanwhile
        AppHost.tap(swift.findViewById(R.id.btnRegister));
        // The screen reports the existing user and stays open instead of finishing.
        AppHost.waitUntil(() -> swift.getString(R.string.msg_register_existed_user).equals(dialogText()));
        assertFalse(swift.isFinishing());
    }

    @Test
    public void registerScreenSendsTheGenderBirthdayAndLocationChosen() throws Exception {
        AppHost.start();
        // The register screen runs with no one logged in.
        User.getInstance().logout();
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        AppHost.tap(register.findViewById(R.id.llGender));
        Activity gender = AppHost.next(register);
        AppHost.tap(gender.findViewById(R.id.tvMale));
        AppHost.result(gender, register);
        // The screen shows the localized male text, while the server is later expected to hold
        // Male.
        assertEquals(register.getString(R.string.register_gender_male), text(register, R.id.tvGender));

        tapAt(register.findViewById(R.id.llBirthday), 300, 20); // on the date, at the row's right side
        Activity birthday = AppHost.next(register);
        ((DatePicker) birthday.findViewById(R.id.dpBirthday)).updateDate(1990, 4, 17);
        // DatePicker months count from zero, so the 4 given above is May, shown as 1990-05-17.
        AppHost.tap(birthday.findViewById(R.id.tvConfirm));
        AppHost.result(birthday, register);
        assertEquals("1990-05-17", text(register, R.id.tvBirthday));

        tapAt(register.findViewById(R.id.ivHeadIcon), 48, 48); // the photo's middle
        Activity photo = AppHost.next(register);
        AppHost.tap(photo.findViewById(R.id.tvCamera));
        Bitmap picture = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        // The photo screen's started camera request is answered with a 320 by 480 bitmap under the
        // data extra.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", picture));
        AppHost.waitUntil(photo::isFinishing);
        AppHost.result(photo, register);

        // the e-mail is checked as it is typed; the late reply for the one typed before does not hide the warning
        fill(register, "Ann", newEmail(), PWD, PWD);
        type(register, R.id.etEmail, newEmail());
        type(register, R.id.etEmail, "ann@");
        // Ten passes of a 50 ms sleep and an idle, about half a second, give the replies for the
        // two earlier addresses time to arrive; the warning must still match the last text typed.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
        assertShows(register, R.id.tvRegisteredEmail, R.string.register_email_validity);
        assertFalse(register.findViewById(R.id.btnRegister).isEnabled());
        String email = newEmail();
        fill(register, "Ann", email, PWD, PWD);
        type(register, R.id.etLocation, "Paris");
        AppHost.waitUntil(() -> register.findViewById(R.id.btnRegister).isEnabled());
        assertRegistered(register);
        // The register screen also reports success through registerResult in its result intent.
        assertTrue(shadowOf(register).getResultIntent().getBooleanExtra("registerResult", false));

        activate(email);
        // Logging in loads the profile, whose gender, birthday and location must be what the
        // screen sent.
        assertEquals(User.MSG_LOGIN_SUCCEED, User.getInstance().login(email, SHA1Helper.sha1(PWD)));
        assertEquals("Male", User.getInstance().getGender());
        assertEquals("1990-05-17", User.getInstance().getBirthday());
        assertEquals("Paris", User.getInstance().getLocation());
    }

    @Test
    public void registerScreenLeavesAGenderNotChosenUnset() throws Exception {
        AppHost.start();
        User.getInstance().logout();
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String email = newEmail();
        fill(register, "Ann", email, PWD, PWD);
        assertRegistered(register);
        activate(email);
        assertEquals(User.MSG_LOGIN_SUCCEED, User.getInstance().login(email, SHA1Helper.sha1(PWD)));
        // With no gender picked the server keeps an empty gender, not a default.
        assertEquals("", User.getInstance().getGender());
    }

    /** A tap at (x, y) in the view. */
    public static void tapAt(View view, float x, float y) {
        // The coordinates are relative to the view, so the view's own touch handling decides which
        // part of it is hit.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down at the same point, which the view takes as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // idle runs what the tap posted before the caller looks at the screen.
        AppHost.idle();
    }

    /** Taps Register; the server keeps the account and the screen says to activate it, then closes. */
    private static void assertRegistered(Activity screen) throws Exception {
        AppHost.waitUntil(() -> screen.findViewById(R.id.btnRegister).isEnabled());
        AppHost.tap(screen.findViewById(R.id.btnRegister));
        AppHost.waitUntil(() -> screen.getString(R.string.msg_register_activate_info).equals(dialogText()));
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        assertTrue(screen.isFinishing());
        // Result code 1, equal to Activity.RESULT_FIRST_USER and not RESULT_OK, which is -1.
        assertEquals(1, shadowOf(screen).getResultCode());
        // Registering does not log the new account in.
        assertFalse(User.getInstance().isLogined());
    }

    /** Types the fields in turn, moving the focus on as a user does (the checks run as a field is left). */
    private static void fill(Activity screen, String name, String email, String pwd, String confirm) {
        int[] ids = {R.id.etName, R.id.etEmail, R.id.etPwd, R.id.etPwdConfirm};
        String[] texts = {name, email, pwd, confirm};
        for (int i = 0; i < ids.length; i++) {
            EditText field = (EditText) screen.findViewById(ids[i]);
            // Focus moves to each field before it is typed into, so the previous field is left and
            // its check runs.
            field.requestFocus();
            field.setText(texts[i]);
        }
        // Focus goes back to the name so the confirmation field is left and checked too.
        screen.findViewById(R.id.etName).requestFocus();
        AppHost.idle();
    }

    private static void activate(String email) throws Exception {
        // The last mail the server sent to the address; the text from its first http onward is
        // requested as the activation link.
        String mail = AppHost.server().lastMail(email);
        HttpHelper.getInstance().httpGet(mail.substring(mail.indexOf("http")));
    }

    private static void assertShows(Activity screen, int id, int text) {
        assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        // A text id of 0 skips the wording check, since no resource has id 0.
        if (text != 0) {
            assertEquals(screen.getString(text), text(screen, id));
        }
    }

    private static String newEmail() {
        // nanoTime makes each call give a new address, so no test finds its own address already
        // taken.
        return "new+" + System.nanoTime() + "@example.com"; // a '+' as many addresses have
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown or the latest is closed, so waitUntil
        // comparisons stay false until the wanted dialog is up.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString();
    }
}
