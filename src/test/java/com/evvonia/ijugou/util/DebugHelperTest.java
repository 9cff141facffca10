/*
 * Robolectric test of the hidden server switch on the login screen. Three taps on btnChangeIP
 * reveal etServerIP holding the current server address. A press held on the same button saves the
 * typed address to the server_url file in the app's files directory, sets it in HttpHelper and
 * restarts at SplashActivity. restoreServer calls AppHost.serverDown(false) after the test.
 */
package com.evvonia.ijugou.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.login.LoginActivity;
import com.evvonia.ijugou.ui.splash.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import ijugou.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DebugHelperTest {

    @After
    public void restoreServer() throws Exception {
        AppHost.serverDown(false);
    }

    @Test
    public void threeQuickTapsShowTheServerAndALongPressSavesANewOneAndRestarts() throws Exception {
        StubServer server = AppHost.server();
        AppHost.start();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.btnChangeIP);
        EditText field = (EditText) login.findViewById(R.id.etServerIP);
        AppHost.tap(button);
        AppHost.tap(button);
        // Two taps are not enough; the field stays hidden.
        assertEquals(View.GONE, field.getVisibility());
        AppHost.tap(button);
        assertEquals(View.VISIBLE, field.getVisibility());
        // The field shows host and port without a scheme.
        assertEquals("127.0.0.1:" + server.port(), field.getText().toString());

        field.setText("127.0.0.1:1");
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the press is still held while time passes.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper's clock 2100 ms runs what the press scheduled within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(login.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        File setting = new File(RuntimeEnvironment.getApplication().getFilesDir(), "server_url");
        assertEquals("http://127.0.0.1:1", new String(Files.readAllBytes(setting.toPath())).trim());
        assertEquals("127.0.0.1:1", HttpHelper.getInstance().getServerUrl());
    }
}
