/*
 * Builds a StaggeredGridView inside a PullToRefreshStaggeredGridView, with an adapter of plain
 * Views whose heights the test chooses. Tests check where items land, when the load-more listener
 * fires, and that item views scrolled away can be garbage collected. The grid helper wires
 * listeners that count into refreshes and loads, then settles, so counts already reflect the first
 * layout. Drags go to the grid's parent view, and each one ends by idling the main looper so
 * layout and scrolling finish before assertions.
 */
package libs.StaggeredGridView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import libs.PullToRefresh.PullToRefreshStaggeredGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The latest scenes' grid (SceneFragment): two columns of unequal items, load more at the end. */
@RunWith(RobolectricTestRunner.class)
public class StaggeredGridViewTest {

    /**
     * Counters bumped by the listeners that grid() installs; JUnit creates a new test instance for
     * each test, so they start at 0 each time.
     */
    private final int[] refreshes = new int[1];
    private final int[] loads = new int[1];

    /** A grid inside its pull-to-refresh, as SceneFragment sets it up, with a header of 50 px. */
    private StaggeredGridView grid(final int[] heights) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshStaggeredGridView pull = new PullToRefreshStaggeredGridView(activity, null);
        pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
                refreshes[0]++;
            }
        });
        pull.setOnLoadmoreListener(new StaggeredGridView.OnLoadmoreListener() {
            @Override
            public void onLoadmore() {
                loads[0]++;
            }
        });
        StaggeredGridView grid = pull.getRefreshableView();
        View header = new View(activity);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        // The 50 px header is set before the adapter is attached, so the first item tops are
        // expected at 50.
        grid.setHeaderView(header);
        pull.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return heights.length;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = new View(parent.getContext());
                // Each item's height is heights[position], and its position is kept as its tag so
                // tests can find it after layout.
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heights[position]));
                item.setTag(position);
                return item;
            }
        });
        activity.setContentView(pull);
        // Runs the first layout; with few enough items, this alone can already trigger a
        // load-more.
        settle();
        return grid;
    }

    @Test
    public void eachItemGoesIntoTheShorterColumnBelowTheHeader() {
        StaggeredGridView grid = grid(new int[] {100, 40, 40, 40, 30, 30});
        // Integer half of the grid's width; the test expects the right column to begin exactly
        // there, with no spacing.
        int half = grid.getWidth() / 2;
        // item: column (0 left, 1 right), top
        int[][] places = {{0, 50}, {1, 50}, {1, 90}, {1, 130}, {0, 150}, {1, 170}};
        for (int[] place : places) {
            // find by tag: the grid attaches items in its own order
            View item = grid.findViewWithTag(indexOf(places, place));
            assertEquals(place[0] * half, item.getLeft());
            assertEquals(place[1], item.getTop());
        }
    }

    @Test
    public void reachingTheEndAsksForMoreOnce() {
        int[] heights = new int[30];
        // 30 items of 150 px make 15 per column: 2250 px plus the 50 px header, far taller than
        // the screen.
        Arrays.fill(heights, 150);
        StaggeredGridView grid = grid(heights);
        assertEquals(0, loads[0]);

        // Each drag moves the finger 350 px up, so ten of them cover 3500 px, more than the grid's
        // 2300 px; the loop stops at the first load.
        for (int i = 0; i < 10 && loads[0] == 0; i++) {
            drag(grid, 400, 50);
        }
        assertEquals(1, loads[0]);
        assertTrue(grid.isAtBottom());
        drag(grid, 400, 50); // still at the end: no second request
        assertEquals(1, loads[0]);
        // No drag pulled down at the top, so the refresh listener never fired.
        assertEquals(0, refreshes[0]);
    }

    @Test
    public void aShortListAsksForMoreAtOnce() {
        // Two 100 px items fit on the screen, so the grid is at its end after its first layout,
        // and grid() already settled through it.
        grid(new int[] {100, 100});
        assertEquals(1, loads[0]);
    }

    @Test
    public void itemsOfTwoViewTypesAreNotKeptOnceOutOfView() throws Exception {
        // The one-item adapter only builds the grid; the adapter set below replaces it.
        StaggeredGridView grid = grid(new int[] {100});
        // Weak references to every view ever made, so the collector can reclaim those the grid no
        // longer holds, and made.size() counts getView calls.
        final List<WeakReference<View>> made = new ArrayList<>();
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 300;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Even positions are type 0 and odd ones type 1, so both types alternate down the
                // grid.
                return position % 2;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored, so every call yields a new object for the references
                // above to track.
                View item = new View(parent.getContext());
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
                made.add(new WeakReference<>(item));
                return item;
            }
        });
        settle();
        // 40 drags of 350 px make 14000 px of finger travel, over a content height of 150 rows per
        // column at 150 px each.
        for (int i = 0; i < 40; i++) {
            drag(grid, 400, 50);
        }
        // More than 100 views made shows the scrolling went well past one screenful.
        assertTrue(made.size() > 100);
        int kept = made.size();
        // System.gc() is only a request, so up to five rounds are tried, 50 ms apart, stopping
        // once 30 or fewer views remain.
        for (int i = 0; i < 5 && kept > 30; i++) {
            System.gc();
            Thread.sleep(50);
            // The count restarts each round, so it reflects only the views still reachable after
            // this collection.
            kept = 0;
            for (WeakReference<View> item : made) {
                kept += item.get() != null ? 1 : 0;
            }
        }
        assertTrue(kept + " of " + made.size() + " items kept", kept <= 30); // about those in view
    }

    private static int indexOf(int[][] all, int[] one) {
        for (int i = 0; i < all.length; i++) {
            // == compares array identity, which works because the caller passes the very rows of
            // the same array.
            if (all[i] == one) {
                return i;
            }
        }
        return -1;
    }

    private static void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        // Events go to the grid's parent view rather than to the grid, so the wrapping view's
        // touch handling takes part; the view argument is used only to find that parent.
        View target = (View) view.getParent();
        target.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 20; i++) {
            float y = fromY + (toY - fromY) * i / 20;
            target.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(time, time + 1050, MotionEvent.ACTION_UP, 100, toY, 0));
        settle();
    }

    private static void settle() {
        // Runs everything posted to the main looper within the next two seconds of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
