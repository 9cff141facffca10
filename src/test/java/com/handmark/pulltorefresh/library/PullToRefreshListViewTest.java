/*
 * Drives a PullToRefreshListView of 40 rows with synthetic drags and records which refresh
 * callback fires. At the top, a pull only counts past the header and never again while a refresh
 * runs; at the last row, a pull down just scrolls and a pull up fires the "up" callback. drag
 * sends the whole gesture, then settle lets scroll animations end before any assertion reads
 * getScrollY().
 */
package com.handmark.pulltorefresh.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** As the video list uses it: pull down at the top refreshes, pull up at the end loads more. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    private PullToRefreshListView list;
    /**
     * Callback names in firing order, so toString() reads, for example, "[down, down]"; JUnit
     * makes a fresh instance and list for each test.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new PullToRefreshListView(activity, null);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 40; i++) {
            items.add("video " + i);
        }
        list.getRefreshableView().setAdapter(
                new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
        // OnRefreshListener2 gives the pull-down and pull-up directions separate callbacks, which
        // is what lets the tests tell them apart.
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("up");
            }
        });
        // Attaching the view to the activity gives it a size and a layout; the settle after it
        // lets that layout run before any test drags.
        activity.setContentView(list);
        settle();
    }

    @Test
    public void pullDownPastTheHeaderRefreshesUntilComplete() {
        drag(list, 100, 140); // not past the header's height: springs back
        assertTrue(calls.isEmpty());
        // A scroll of 0 means the header has sprung back out of sight.
        assertEquals(0, list.getScrollY());

        // A 600 px pull down, from 100 to 700.
        drag(list, 100, 700);
        assertEquals("[down]", calls.toString());
        // The refresh stays on until onRefreshComplete() is called.
        assertTrue(list.isRefreshing());
        assertTrue(list.getScrollY() < 0); // the header stays out while refreshing

        drag(list, 100, 700); // no second refresh while one runs
        assertEquals(1, calls.size());

        list.onRefreshComplete();
        // Completing a refresh animates the header away, so the looper must run before the scroll
        // is back at 0.
        settle();
        assertFalse(list.isRefreshing());
        assertEquals(0, list.getScrollY());
        drag(list, 100, 700);
        assertEquals("[down, down]", calls.toString());
    }

    @Test
    public void pullDownScrollsAListAwayFromItsTopAndPullUpAtItsEndLoadsMore() {
        ListView view = list.getRefreshableView();
        // Jumping to the last row takes the list away from its top, so a pull down should scroll
        // it rather than refresh.
        view.setSelection(39);
        settle();
        drag(list, 100, 300);
        assertTrue(calls.isEmpty());
        // The last row leaving the screen shows that the 200 px pull moved the list content.
        assertTrue(view.getLastVisiblePosition() < 39);

        // The previous drag scrolled away from the end, so the last row is selected again.
        view.setSelection(39);
        settle();
        // With toY at -300, the finger travels 700 px up, from 400 to -300.
        drag(list, 400, -300);
        assertEquals("[up]", calls.toString());
        // A positive scroll means the footer side is pulled into view while loading.
        assertTrue(list.getScrollY() > 0);
        list.onRefreshComplete();
        settle();
        assertEquals(0, list.getScrollY());
    }

    /** A finger from fromY to toY in steps, then lifted; then the animations run out. */
    static void drag(View view, float fromY, float toY) {
        // All events share this down time, and their event times step 50 ms apart: 20 moves span
        // 1000 ms, and the lift comes at 1050 ms.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 20; i++) {
            // Evenly spaced points ending exactly at toY; for 100 to 700 the first move is at 130
            // and the twentieth at 700.
            float y = fromY + (toY - fromY) * i / 20;
            // x stays at 100, so the gesture is purely vertical.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1050, MotionEvent.ACTION_UP, 100, toY, 0));
        settle();
    }

    static void settle() {
        // Runs everything posted to the main looper within the next two seconds of its clock,
        // including delayed animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
