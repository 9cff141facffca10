/*
 * Robolectric tests of the profile flow: editing the profile through its sub-screens and saving
 * it, changing the password, a save whose token is refused, a save that is only partly accepted,
 * and a MineFragment that leaves the User observers when removed. Screens are reached with
 * AppHost.next, and results go back to their caller with AppHost.result. What the server kept is
 * then read straight from it through HttpHelper, logging in with the SHA-1 of "secret1", the
 * password of the account AppHost.login gives. The input and choosePhoto helpers repeat the
 * sub-screen round trips. text and mine are also used by SettingTest.
 */
package com.evvonia.ijugou.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.login.LoginActivity;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.SHA1Helper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Runs after each test so the User singleton does not carry a login into the next test.
     */
    @After
    public void logOut() {
        User.getInstance().logout();
    }

    @Test
    public void profileEditedOnItsScreenIsKeptByTheServerAndShownOnMine() throws Exception {
        Activity main = AppHost.main();
        String email = AppHost.login();
        AppHost.tap(main.findViewById(R.id.rlMine));
        View mine = mine(main);
        AppHost.tap(mine.findViewById(R.id.rlProfile));
        // next gives the activity that main has just started, here the profile screen.
        Activity profile = AppHost.next(main);
        assertEquals(email, text(profile, R.id.tvEmail));
        View save = profile.findViewById(R.id.ivSave);
        // Save starts disabled while nothing has been edited.
        assertFalse(save.isEnabled());

        input(profile, R.id.rlName, "Mia Chen");
        input(profile, R.id.rlLocation, "Singapore");
        // a gender picked after the name leaves the name to be saved
        AppHost.tap(profile.findViewById(R.id.rlGender));
        // Gender is picked in its own screen, and the result is handed back before the text and
        // the save button are checked.
        Activity gender = AppHost.next(profile);
        AppHost.tap(gender.findViewById(R.id.tvFemale));
        AppHost.result(gender, profile);
        assertEquals(profile.getString(R.string.register_gender_female), text(profile, R.id.tvGender));
        assertTrue(save.isEnabled());

        AppHost.tap(profile.findViewById(R.id.rlBirthday));
        Activity birthday = AppHost.next(profile);
        ((DatePicker) birthday.findViewById(R.id.dpBirthday)).updateDate(1990, 4, 17);
        AppHost.tap(birthday.findViewById(R.id.tvConfirm));
        AppHost.result(birthday, profile);
        assertEquals("1990-05-17", text(profile, R.id.tvBirthday));

        choosePhoto(profile);
        // After the success message shows, save is disabled again until something else changes.
        AppHost.tap(save);
        AppHost.waitUntil(() -> AppHost.shows(profile.getWindow().getDecorView(),
                profile.getString(R.string.msg_reset_profile_succeed)));
        assertFalse(save.isEnabled());

        // A direct login with hold_key and load_profile returns the profile the server stored.
        // Gender comes back as "Female", not as the translated text the screen shows.
        JSONObject kept = HttpHelper.getInstance().loginRequest("username=" + email + "&password="
                + SHA1Helper.sha1("secret1") + "&hold_key=true&load_profile=true");
        assertEquals("Mia Chen", kept.getString("username"));
        assertEquals("Female", kept.getString("gender"));
        assertEquals("1990-05-17", kept.getString("birthday"));
        assertEquals("Singapore", kept.getString("location"));
        // The 400x300 camera picture from choosePhoto comes back from the server with width
        // Setting.AVATAR_SIZE.
        assertEquals(Setting.AVATAR_SIZE, HttpHelper.getInstance().avatarRequest().getWidth());

        // Handing the profile result to main is what makes the Mine tab show the new name.
        AppHost.result(profile, main);
        assertEquals("Mia Chen", ((TextView) mine.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordAndTheServerTakesTheNewOne() throws Exception {
        AppHost.start();
        String email = AppHost.login();
        // The profile screen is built directly, without main, once AppHost.start has run.
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        AppHost.tap(profile.findViewById(R.id.rlChangePwd));
        Activity dialog = AppHost.next(profile);
        EditText oldPwd = (EditText) dialog.findViewById(R.id.etOldPwd);
        EditText newPwd = (EditText) dialog.findViewById(R.id.etNewPwd);
        View confirm = dialog.findViewById(R.id.tvConfirm);
        oldPwd.setText("secret1");
        // With "short" as the new password confirm stays disabled, while "secret2" below is
        // accepted.
        newPwd.setText("short");
        assertFalse(confirm.isEnabled());

        oldPwd.setText("wrong1");
        newPwd.setText("secret2");
        // A wrong old password must show the failure text and keep the dialog open.
        AppHost.tap(confirm);
        AppHost.waitUntil(() -> AppHost.shows(dialog.getWindow().getDecorView(),
                dialog.getString(R.string.change_pwd_failed)));
        assertFalse(dialog.isFinishing());

        oldPwd.setText("secret1");
        AppHost.tap(confirm);
        AppHost.waitUntil(dialog::isFinishing);
        AppHost.result(dialog, profile);
        assertTrue(AppHost.shows(profile.getWindow().getDecorView(), profile.getString(R.string.change_pwd_succeed)));
        // Logging out first makes both logins go to the server. Only the new password works there.
        User.getInstance().logout();
        assertEquals(User.MSG_INCORRECT_PWD, User.getInstance().login(email, SHA1Helper.sha1("secret1")));
        assertEquals(User.MSG_LOGIN_SUCCEED, User.getInstance().login(email, SHA1Helper.sha1("secret2")));
    }

    @Test
    public void refusedTokenOnSaveAsksToLogInAgain() throws Exception {
        AppHost.start();
        AppHost.login();
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        choosePhoto(profile);
        // The save is sent with a token the server refuses, which must bring up the unauthorized
        // dialog.
        HttpHelper.getInstance().setAccessToken("refused");
        AppHost.tap(profile.findViewById(R.id.ivSave));
        AppHost.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && AppHost.shows(d.getWindow().getDecorView(),
                    profile.getString(R.string.unauthorized_helper_md_content));
        });
        // Confirming that dialog logs the user out, starts LoginActivity and finishes the profile
        // screen.
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        assertFalse(User.getInstance().isLogined());
        Intent login = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void aSavePartlyRefusedSaysSoAndOneLeftRunningStillSavesWithTheGenderUnset() throws Exception {
        AppHost.start();
        String email = AppHost.login();
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        Activity profile = screen.get();
        View save = profile.findViewById(R.id.ivSave);
        choosePhoto(profile);
        input(profile, R.id.rlName, ""); // the server takes the photo and refuses an empty name
        AppHost.tap(save);
        AppHost.waitUntil(() -> AppHost.shows(profile.getWindow().getDecorView(),
                profile.getString(R.string.msg_reset_profile_failed)));
        // After a partly refused save, save stays enabled so the user can try again.
        assertTrue(save.isEnabled());

        input(profile, R.id.rlName, "Lin");
        AppHost.tap(save);
        screen.pause().stop().destroy(); // left while the photo is sent
        // The wait ends only once the user's name has become "Lin", which proves the save finished
        // after the screen was destroyed. Gender was never picked, so the server keeps it as "".
        AppHost.waitUntil(() -> "Lin".equals(User.getInstance().getName()));
        assertEquals("", HttpHelper.getInstance().loginRequest("username=" + email + "&password="
                + SHA1Helper.sha1("secret1") + "&hold_key=true&load_profile=true").getString("gender"));
    }

    @Test
    public void aMineTabRemovedNoLongerFollowsTheLogin() throws Exception {
        int before = User.getInstance().countObservers();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MineFragment mine = new MineFragment();
        // executePendingTransactions runs each commit at once, so the fragment is really attached
        // and then detached before the count is compared.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().beginTransaction().remove(mine).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        assertEquals(before, User.getInstance().countObservers());
    }

    /** Name or location through TextInputActivity, as the row opens it. */
    private static void input(Activity profile, int row, String value) throws Exception {
        AppHost.tap(profile.findViewById(row));
        // The row opens the text input screen. Its ivSave and the result carry the value back into
        // the profile screen.
        Activity input = AppHost.next(profile);
        ((EditText) input.findViewById(R.id.etText)).setText(value);
        AppHost.tap(input.findViewById(R.id.ivSave));
        AppHost.result(input, profile);
    }

    /** A photo from the camera through SelectPhotoActivity. */
    private static void choosePhoto(Activity profile) throws Exception {
        AppHost.tap(profile.findViewById(R.id.rlAvatar));
        Activity photo = AppHost.next(profile);
        // The camera tap is answered by hand, RESULT_OK with a 400x300 bitmap under "data". The
        // wait then lets the photo screen finish before its result goes to the profile.
        AppHost.tap(photo.findViewById(R.id.tvCamera));
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        AppHost.waitUntil(photo::isFinishing);
        AppHost.result(photo, profile);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View mine(Activity main) {
        // Searches main's support fragments for the MineFragment and returns its view. Callers tap
        // rlMine first. The AssertionError makes a test fail at once when no Mine tab exists.
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Mine tab");
    }
}
