/*
 * Robolectric test, under sw600dp, that the music and vibrate switches of PadSettingActivity and
 * of SettingFragment in a bare FragmentActivity write to the Setting singleton. It also checks
 * that the fragment reads back a value the activity set. restore puts music on and vibrate off
 * after the test.
 */
package com.evvonia.ijugou.ui.setting;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.CompoundButton;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class PadSettingTest {

    @After
    public void restore() {
        Setting.getInstance().setMusic(true);
        Setting.getInstance().setVibrate(false);
    }

    @Test
    public void switchesOfBothPadSettingScreensSetMusicAndVibrate() throws Exception {
        AppHost.start();
        PadSettingActivity pad = Robolectric.buildActivity(PadSettingActivity.class).setup().get();
        CompoundButton music = (CompoundButton) pad.findViewById(R.id.switchMusic);
        // Music starts on, the value restore also leaves behind.
        assertEquals(true, music.isChecked());
        music.performClick();
        assertEquals(false, Setting.getInstance().isMusic());

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingFragment()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        AppHost.idle();
        // The fragment shows the music value the pad screen just turned off, read from Setting.
        assertEquals(false, ((CompoundButton) host.findViewById(R.id.switchMusic)).isChecked());
        CompoundButton vibrate = (CompoundButton) host.findViewById(R.id.switchVibrate);
        vibrate.performClick();
        assertEquals(true, Setting.getInstance().isVibrate());
    }
}
