/*
 * Robolectric tests, run under the sw600dp qualifier, that drive the tablet profile screen
 * PadProfileActivity and then ProfileFragment hosted in a bare FragmentActivity, against the
 * server that AppHost starts. Each test logs in through AppHost, edits the screen, taps the
 * toolbar save view and waits on the screen or on User before asserting. What reached the account
 * is checked by logging in again through HttpHelper and reading the returned profile. The
 * logged-in User singleton is the state both screens share, and logOut clears it after every test.
 * choosePhoto expects the caller's tap to have opened the photo screen already, while pickFemale
 * makes its own tap.
 */
package com.evvonia.ijugou.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.register.RegisterTest;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.SHA1Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sw600dp qualifier makes resources resolve as on a screen at least 600dp wide, so resources
 * under sw600dp folders are the ones used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class PadProfileTest {

    @After
    public void logOut() {
        // Runs after every test, pass or fail, so one test's login does not carry into the next
        // through the User singleton.
        User.getInstance().logout();
    }

    @Test
    public void padProfileSavesTheLocationAndTheProfileFragmentShowsIt() throws Exception {
        AppHost.start();
        // login returns the e-mail of the account it logged in, which both screens are then
        // expected to show.
        String email = AppHost.login();
        Activity pad = Robolectric.buildActivity(PadProfileActivity.class).setup().get();
        assertEquals(email, ((TextView) pad.findViewById(R.id.tvEmail)).getText().toString());
        View save = pad.findViewById(R.id.tvToolbarSave);
        // Save starts disabled because nothing yet differs from the loaded profile.
        assertFalse(save.isEnabled());
        ((EditText) pad.findViewById(R.id.etLocation)).setText("Taipei");
        // Editing the location alone is enough to enable save.
        assertTrue(save.isEnabled());
        // the gender that the account has already (a new account is not Male) leaves the location to be saved
        pickFemale(pad);
        assertTrue(save.isEnabled());
        AppHost.tap(save);
        // The save does not finish within the tap, so this polls until the success message appears
        // anywhere in the window's view tree.
        AppHost.waitUntil(() -> AppHost.shows(pad.getWindow().getDecorView(),
                pad.getString(R.string.msg_reset_profile_succeed)));
        // Logs in again straight through HttpHelper with the SHA-1 of the same password and
        // load_profile=true, so the reply carries the profile; reading location from it shows the
        // server kept the save, not only the screen.
        assertEquals("Taipei", HttpHelper.getInstance().loginRequest("username=" + email + "&password="
                + SHA1Helper.sha1("secret1") + "&hold_key=true&load_profile=true").getString("location"));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ProfileFragment()).commit();
        // executePendingTransactions runs the commit now instead of on a later loop pass, and idle
        // lets the fragment finish loading before its views are read.
        host.getSupportFragmentManager().executePendingTransactions();
        AppHost.idle();
        assertEquals(email, ((TextView) host.findViewById(R.id.tvEmail)).getText().toString());
        assertEquals("Taipei", ((EditText) host.findViewById(R.id.etLocation)).getText().toString());
        // Freshly loaded from the saved profile, the fragment has nothing to save.
        assertFalse(host.findViewById(R.id.tvToolbarSave).isEnabled());
        ((EditText) host.findViewById(R.id.etLocation)).setText("Tainan");
        pickFemale(host);
        // Changing location and gender together enables save again.
        assertTrue(host.findViewById(R.id.tvToolbarSave).isEnabled());
    }

    @Test
    public void aSavePartlyRefusedSaysSoAndAGenderNeverChosenStaysUnset() throws Exception {
        AppHost.start();
        String email = AppHost.login();
        Activity pad = Robolectric.buildActivity(PadProfileActivity.class).setup().get();
        RegisterTest.tapAt(pad.findViewById(R.id.tvLocationPrompt), 300, 20); // the row's right side, then the photo's middle
        RegisterTest.tapAt(pad.findViewById(R.id.ivHeadIcon), 48, 48);
        // The head-icon tap just made has opened the photo screen that choosePhoto works on.
        choosePhoto(pad);
        saveRefusedThenSaved(pad, email, "Lin");

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ProfileFragment()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        AppHost.idle();
        EditText name = (EditText) host.findViewById(R.id.etName);
        ((EditText) host.findViewById(R.id.etLocation)).setText("Tainan");
        name.setText("Li");
        name.setText("Lin"); // the name back as it is: the location is still to be saved
        assertTrue(host.findViewById(R.id.tvToolbarSave).isEnabled());
        // On the fragment a plain tap on the head icon opens the photo screen.
        AppHost.tap(host.findViewById(R.id.ivHeadIcon));
        choosePhoto(host);
        // A name different from the one the pad screen saved, so the second save really changes
        // it.
        saveRefusedThenSaved(host, email, "Mei");
    }

    /** With a new photo an empty name is refused, and the screen says so; then the name is saved, the gender left unset. */
    private static void saveRefusedThenSaved(Activity screen, String email, String value) throws Exception {
        View save = screen.findViewById(R.id.tvToolbarSave);
        EditText name = (EditText) screen.findViewById(R.id.etName);
        // An empty name is what the save with the new photo is refused on.
        name.setText("");
        AppHost.tap(save);
        AppHost.waitUntil(() -> AppHost.shows(screen.getWindow().getDecorView(),
                screen.getString(R.string.msg_reset_profile_failed)));
        // A refused save leaves save enabled, so the same edits can be sent again.
        assertTrue(save.isEnabled());
        name.setText(value);
        AppHost.tap(save);
        // Waits on the User singleton instead of a message: its name changes only once the save is
        // accepted.
        AppHost.waitUntil(() -> value.equals(User.getInstance().getName()));
        // An empty gender on the server shows the save sent none, since no gender is picked on
        // this path.
        assertEquals("", HttpHelper.getInstance().loginRequest("username=" + email + "&password="
                + SHA1Helper.sha1("secret1") + "&hold_key=true&load_profile=true").getString("gender"));
    }

    /** A photo from the camera through SelectPhotoActivity, opened by the tap just made. */
    private static void choosePhoto(Activity from) throws Exception {
        // The screen started from the given activity by the tap made before this call.
        Activity photo = AppHost.next(from);
        AppHost.tap(photo.findViewById(R.id.tvCamera));
        // Takes the intent the photo screen started for a result, so the reply below answers that
        // exact request.
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The camera's reply carries a 400 by 300 bitmap under the data extra.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // The photo screen closes itself once it has the picture; the result is only passed back
        // after that.
        AppHost.waitUntil(photo::isFinishing);
        // Hands the photo screen's result back to the profile screen.
        AppHost.result(photo, from);
    }

    /** Picks Female on the gender screen that the profile's tvGender opens. */
    private static void pickFemale(Activity from) throws Exception {
        AppHost.tap(from.findViewById(R.id.tvGender));
        Activity gender = AppHost.next(from);
        AppHost.tap(gender.findViewById(R.id.tvFemale));
        // Delivers the gender screen's result so the profile screen sees the pick.
        AppHost.result(gender, from);
    }
}
