package com.evvonia.ijugou.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.SHA1Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class PadProfileTest {

    @After
    public void logOut() {
        User.getInstance().logout();
    }

    @Test
    public void padProfileSavesTheLocationAndTheProfileFragmentShowsIt() throws Exception {
        AppHost.start();
        String email = AppHost.login();
        Activity pad = Robolectric.buildActivity(PadProfileActivity.class).setup().get();
        assertEquals(email, ((TextView) pad.findViewById(R.id.tvEmail)).getText().toString());
        View save = pad.findViewById(R.id.tvToolbarSave);
        assertFalse(save.isEnabled());
        ((EditText) pad.findViewById(R.id.etLocation)).setText("Taipei");
        assertTrue(save.isEnabled());
        // the gender that the account has already (a new account is not Male) leaves the location to be saved
        pickFemale(pad);
        assertTrue(save.isEnabled());
        AppHost.tap(save);
        AppHost.waitUntil(() -> AppHost.shows(pad.getWindow().getDecorView(),
                pad.getString(R.string.msg_reset_profile_succeed)));
        assertEquals("Taipei", HttpHelper.getInstance().loginRequest("username=" + email + "&password="
                + SHA1Helper.sha1("secret1") + "&hold_key=true&load_profile=true").getString("location"));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ProfileFragment()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        AppHost.idle();
        assertEquals(email, ((TextView) host.findViewById(R.id.tvEmail)).getText().toString());
        assertEquals("Taipei", ((EditText) host.findViewById(R.id.etLocation)).getText().toString());
        assertFalse(host.findViewById(R.id.tvToolbarSave).isEnabled());
        ((EditText) host.findViewById(R.id.etLocation)).setText("Tainan");
        pickFemale(host);
        assertTrue(host.findViewById(R.id.tvToolbarSave).isEnabled());
    }

    /** Picks Female on the gender screen that the profile's tvGender opens. */
    private static void pickFemale(Activity from) throws Exception {
        AppHost.tap(from.findViewById(R.id.tvGender));
        Activity gender = AppHost.next(from);
        AppHost.tap(gender.findViewById(R.id.tvFemale));
        AppHost.result(gender, from);
    }
}
