/*
 * Robolectric tests of VersionCheckHelper.checkVersion against the server AppHost runs and against
 * a small JDK HttpServer. A version equal to the one the server starts with offers no update, and
 * a newer one makes the main screen show the version dialog naming it. A reply sent in chunks is
 * still read, and no reply means no update. restoreVersion resets the android version to 0.1.1 and
 * brings the server back up after each test.
 */
package com.evvonia.ijugou.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckHelperTest {

    @After
    public void restoreVersion() throws Exception {
        AppHost.server().setVersion("android", "0.1.1");
        AppHost.serverDown(false);
    }

    @Test
    public void theMainScreenOffersANewerServerVersionOnly() throws Exception {
        AppHost.start();
        VersionCheckHelper.VersionResult same = VersionCheckHelper.checkVersion(RuntimeEnvironment.getApplication());
        assertFalse(same.isNeedUpdate());
        // 0.1.1, the same version restoreVersion sets, gives no update.
        assertEquals("0.1.1", same.getVersionName());

        AppHost.server().setVersion("android", "0.2.0");
        // The main screen checks the version itself when it opens.
        AppHost.main();
        AppHost.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The dialog is recognised by its title text anywhere in its window.
            return d != null && d.isShowing() && AppHost.shows(d.getWindow().getDecorView(),
                    d.getContext().getString(R.string.version_title));
        });
        String message = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString();
        assertEquals(true, message.contains("0.2.0"));
    }

    @Test
    public void aListSentInChunksIsReadAndNoAnswerOffersNoUpdate() throws Exception {
        AppHost.start();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0); // no Content-Length: the body comes in chunks
            ex.getResponseBody().write("[{\"android\":\"0.2.0\"}]".getBytes("UTF-8"));
            ex.close();
        });
        chunked.start();
        try {
            HttpHelper.getInstance().setDebugServerIp("127.0.0.1:" + chunked.getAddress().getPort(), false);
            assertEquals("0.2.0", VersionCheckHelper.checkVersion(RuntimeEnvironment.getApplication()).getVersionName());
        } finally {
            // Stopped in finally so the port is freed even if the check fails.
            chunked.stop(0);
        }
        AppHost.serverDown(true);
        // With the server down, checkVersion still returns a result, and it offers no update.
        assertFalse(VersionCheckHelper.checkVersion(RuntimeEnvironment.getApplication()).isNeedUpdate());
    }
}
