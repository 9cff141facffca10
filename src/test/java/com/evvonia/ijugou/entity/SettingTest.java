/*
 * Checks that preferences written by savePreferences outlive later changes in memory: after saving
 * language 2 and the tutor off, the values are set to 0 and true, and a second init on the same
 * application must bring back 2 and false.
 */
package com.evvonia.ijugou.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void savedPreferencesComeBackAtTheNextStart() {
        Setting setting = Setting.getInstance();
        setting.init(RuntimeEnvironment.getApplication());
        setting.setLanguage(2);
        setting.setGlobalTutor(false);
        setting.savePreferences();

        setting.setLanguage(0);
        setting.setGlobalTutor(true);
        setting.init(RuntimeEnvironment.getApplication());

        assertEquals(2, setting.getLanguage());
        assertFalse(setting.isGlobalTutor());
    }
}
