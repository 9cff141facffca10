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
    /**
     * Shared by every test in this JVM: started once by server() and never stopped here.
     */
    private static StubServer server;

    private AppHost() {
    }

    /** Starts the stand-in server once and points the app at it through the server_url file. */
    public static StubServer server() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port. The server_url file below is written on
            // every call, not just the first, because the server outlives each test's application
            // and its files.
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
        // a new process: no nineoldandroids animation left from the last test (its frames were dropped with the looper)
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        // setup() takes the activity through create, start, resume and visible.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        runServices();
        // The splash opens its next screen only after the looper and the app's threads have run,
        // so one idle() may not be enough.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return next(splash);
    }

    /** Runs each service that the app started, as Android would on its worker thread. */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // The queue is read until it is empty, so a service started by another service also runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // handleIntent runs the service's work on this thread and returns when it is done.
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
        }
    }

    /** Opens the activity that {@code from} started last, and runs it up to the screen. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An activity started through the application context is recorded on the application, not
        // on the activity. If neither has one, the next line fails with a NullPointerException.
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
        // Wall-clock time, since the app's own threads run in real time. The looper's clock only
        // moves through idle().
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 10 s");
            }
            // Gives background threads, such as HTTP requests, time to finish before the looper
            // runs again.
            Thread.sleep(20);
        }
    }

    /** Runs what the main looper holds, and one frame (layout and drawing). */
    public static void idle() {
        // Moves the paused looper's clock on 16 ms, about one 60 Hz frame, and runs what falls
        // due. A task posted for later needs repeated calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A finger's tap: DOWN then UP on the view (its touch listener, or its click). */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Touches at (1, 1), just inside the top left. UP comes 50 ms after DOWN, well short of a
        // long press.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        idle();
    }

    private static int accounts;

    /**
     * After start() or main(): registers a new account through the app's request, opens the activation link
     * of its mail, logs it in with User.login as the login screen does, and returns its e-mail.
     */
    public static String login() throws Exception {
        // The counter plus nanoTime keeps the address unique, even though the server keeps its
        // accounts between tests.
        String email = "user" + (++accounts) + "." + System.nanoTime() + "@example.com";
        String pwd = com.evvonia.ijugou.util.SHA1Helper.sha1("secret1");
        com.evvonia.ijugou.util.HttpHelper http = com.evvonia.ijugou.util.HttpHelper.getInstance();
        http.registerRequest(email, "user" + accounts, pwd, "", "", "");
        String mail = server().lastMail(email);
        // Treats everything from the first "http" to the end of the mail as the activation link.
        http.httpGet(mail.substring(mail.indexOf("http")));
        // Each pass sleeps and then runs one frame, 300 ms in all.
        for (int i = 0; i < 3; i++) { // a login that the app's timer has due runs first, not after this one
            Thread.sleep(100);
            idle();
        }
        com.evvonia.ijugou.entity.User.getInstance().logout();
        if (com.evvonia.ijugou.entity.User.getInstance().login(email, pwd) != com.evvonia.ijugou.entity.User.MSG_LOGIN_SUCCEED) {
            throw new AssertionError("login of " + email + " failed");
        }
        return email;
    }

    /** The server not answering (true: the server_url setting names a closed port) or back (false). */
    public static void serverDown(boolean down) throws Exception {
        server();
        if (down) {
            FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "server_url"));
            writer.write("http://127.0.0.1:1");
            writer.close();
        }
        // HttpHelper takes the address only through loadServerUrl. When down is false, server()
        // above has already written the real address back.
        java.lang.reflect.Method load = com.evvonia.ijugou.util.HttpHelper.class.getDeclaredMethod("loadServerUrl");
        load.setAccessible(true);
        load.invoke(com.evvonia.ijugou.util.HttpHelper.getInstance());
    }

    /** A finger's pull down over the view (a pull-to-refresh view at its top starts refreshing). */
    public static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        // 200 dp per step. At density 1.5, step is 300 px and ys is 10, 85, 310, 610.
        float step = view.getResources().getDisplayMetrics().density * 200;
        float[] ys = {10, 10 + step / 4, 10 + step, 10 + 2 * step};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(now, now + 20 * i, action, 10, ys[i], 0);
            view.dispatchTouchEvent(event);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, ys[3], 0));
        idle();
    }

    /** start(), past the tutor when it shows (its Skip), up to the main screen. */
    public static Activity main() throws Exception {
        Activity screen = start();
        if (screen instanceof com.evvonia.ijugou.ui.tutor.TutorActivity) {
            tap(screen.findViewById(com.evvonia.ijugou.R.id.tvSkip));
            screen = next(screen);
        }
        return screen;
    }

    /** A finger's drag on the view by dy pixels (negative: up, scrolling the content on), in small steps. */
    public static void drag(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        // Starts 5 px from the edge the finger moves away from, so the drag stays over the view
        // while |dy| is under the height minus 10.
        float y = dy < 0 ? view.getHeight() - 5 : 5;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 100 ms apart, 1.1 s in all to the UP, so the release carries little fling
            // speed.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 10, y + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, y + dy, 0));
        idle();
    }

    /** Hands what {@code child} set with setResult back to {@code parent} (or its fragment) that started it. */
    public static void result(Activity child, Activity parent) {
        // Robolectric finds the request code by matching the child's intent with the parent's
        // startActivityForResult. An activity not started for a result cannot be matched.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** A text view in the tree shows the text (a screen, a dialog, or a message of ToastHelper). */
    public static boolean shows(View root, String text) {
        // Only the whole text counts; a partial match is not a match.
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shows(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth first, the root itself included. Returns null when no view matches.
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
