package com.evvonia.ijugou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evvonia.ijugou.ui.splash.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import ijugou.server.StubServer;

/**
 * The host's part, as a phone would do it: the stand-in server, the server_url setting that
 * HttpHelper reads, the activities and services that the app starts (Robolectric records them),
 * and the main looper and the app's own threads run until what is awaited has happened.
 */
public final class AppHost {
    private static StubServer server;

    private AppHost() {
    }

    /** Starts the stand-in server once and points the app at it through the server_url file. */
    public static StubServer server() throws IOException {
        if (server == null) {
            server = StubServer.start(0);
        }
        Application app = RuntimeEnvironment.getApplication();
        FileWriter writer = new FileWriter(new File(app.getFilesDir(), "server_url"));
        writer.write("http://127.0.0.1:" + server.port());
        writer.close();
        return server;
    }

    /** Opens the launcher and follows the app to the first screen after the splash. */
    public static Activity start() throws Exception {
        server();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        runServices();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return next(splash);
    }

    /** Runs each service that the app started, as Android would on its worker thread. */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
        }
    }

    /** Opens the activity that {@code from} started last, and runs it up to the screen. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper and gives the app's threads time, until the condition holds (10 s at most). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** Runs what the main looper holds, and one frame (layout and drawing). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A finger's tap: DOWN then UP on the view (its touch listener, or its click). */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        idle();
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
