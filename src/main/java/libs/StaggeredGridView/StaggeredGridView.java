/*
 * Lays out adapter items in two columns of differing heights inside a scrolling ViewGroup,
 * measuring items only as far as the scroll position needs. Each measured position's top, height
 * and column are kept in parallel arrays in content coordinates. onLayout and scrollContentBy both
 * end in fill, which attaches the views that overlap the window and recycles the rest into a scrap
 * list. A change of data, size or header height drops every placement through truncate(0), while
 * an attached item whose height changed re-places itself and everything after it. Touch drags and
 * flings move the content through a Scroller with edge glows, and the load-more callback is posted
 * when the end of the items comes into view.
 */
package libs.StaggeredGridView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EdgeEffect;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.evvonia.ijugou.util.EnableDisableHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An adapter-backed grid of two columns whose items keep their own heights: each next item
 * goes into the shorter column. A header view spans the top and a footer view follows the
 * longer column; the OnLoadmoreListener is told when the end of the items comes into view.
 * Only the items in view are attached; the others are measured once and recycled.
 */
public class StaggeredGridView extends ViewGroup {

    /**
     * Called on a later message-loop turn after the layout or scroll step in which the bottom of
     * the last item came into view, and again after a data change while it stays in view.
     */
    public interface OnLoadmoreListener {
        void onLoadmore();
    }

    /**
     * Fixed count: mColumnBottoms and the column choice in measureTo handle exactly two columns.
     */
    private static final int COLUMNS = 2;

    private ListAdapter mAdapter;
    /**
     * Any adapter change marks every placement stale, so the next onLayout runs truncate(0) and
     * rebuilds from the first item around the current scroll.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    private View mHeaderView;
    private View mFooterView;
    private OnLoadmoreListener mOnLoadmoreListener;
    /**
     * mEndWasVisible makes load-more fire on the step where the end comes into view rather than on
     * every scroll step; mLoadmoreArmed lets one more report through after the data changed.
     */
    private boolean mEndWasVisible;
    private boolean mLoadmoreArmed;

    // where the items go, in content coordinates, for the positions measured so far
    private int[] mItemTops = new int[32];
    /**
     * Indexed by adapter position and valid only below mItemCount; heights include the item's
     * vertical margins, and the three arrays grow together in measureTo.
     */
    private int[] mItemHeights = new int[32];
    private int[] mItemColumns = new int[32];
    /**
     * Placements always cover a prefix of the adapter, because measureTo appends positions in
     * order and truncate only cuts off a tail.
     */
    private int mItemCount;
    /**
     * Content y where the items start: top padding plus header height; a change forces a full
     * rebuild in onLayout.
     */
    private int mItemsTop;
    /**
     * Running bottom of each column in content coordinates, including mItemsTop; the next item
     * goes into the column with the smaller value.
     */
    private final int[] mColumnBottoms = new int[COLUMNS];

    /**
     * Attached item views keyed by adapter position; mScrapViews holds detached views for reuse
     * and only receives them when the adapter has one view type.
     */
    private final SparseArray<View> mActiveViews = new SparseArray<View>();
    private final ArrayList<View> mScrapViews = new ArrayList<View>();
    private boolean mDataChanged;
    /**
     * Set while this view adds, removes and measures children during layout or scrolling, so those
     * calls don't schedule yet another layout pass.
     */
    private boolean mBlockLayoutRequests;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    /**
     * mDownY is the touch-down point compared against the slop; mLastY is the y already applied to
     * the scroll.
     */
    private float mDownY, mLastY;
    private boolean mIsBeingDragged;
    private final Scroller mScroller;
    private EdgeEffect mTopEdge, mBottomEdge;

    /**
     * Steps the fling once per animation frame: it moves the content to the scroller's current y,
     * and when a bound clips the move it hands the remaining speed to the edge glow at that end
     * and stops the fling.
     */
    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.isFinished()) {
                return;
            }
            boolean more = mScroller.computeScrollOffset();
            int dy = mScroller.getCurrY() - getScrollY();
            if (!scrollContentBy(dy)) {
                if (getOverScrollMode() != OVER_SCROLL_NEVER) {
                    // A negative dy means the content was moving up, so the top bound was hit.
                    EdgeEffect edge = dy < 0 ? mTopEdge : mBottomEdge;
                    edge.onAbsorb((int) ScrollerCompatIcs.getCurrVelocity(mScroller));
                    postInvalidateOnAnimation();
                }
                mScroller.abortAnimation();
                return;
            }
            if (more) {
                postOnAnimation(this);
            }
        }
    };

    /**
     * Touch slop and fling limits come from ViewConfiguration and so scale with screen density.
     */
    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new Scroller(context);
        mTopEdge = new EdgeEffect(context);
        mBottomEdge = new EdgeEffect(context);
    }

    /**
     * Drops attached views, scrap and placements so the new adapter starts at position 0 and
     * scroll 0; scrap from the old adapter is never passed to the new one's getView.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        for (int i = 0; i < mActiveViews.size(); i++) {
            removeView(mActiveViews.valueAt(i));
        }
        mActiveViews.clear();
        mScrapViews.clear();
        mItemCount = 0;
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        // A running fling would otherwise keep moving the content after the reset.
        mScroller.forceFinished(true);
        scrollTo(0, 0);
        mDataChanged = true;
        requestLayout();
    }

    /**
     * The header is an ordinary child laid out above the items; its height feeds mItemsTop and so
     * forces a full rebuild on the next layout.
     */
    public void setHeaderView(View view) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mHeaderView = view;
        if (view != null) {
            addView(view);
        }
    }

    public void setFooterView(View view) {
        if (mFooterView != null) {
            removeView(mFooterView);
        }
        mFooterView = view;
        if (view != null) {
            addView(view);
        }
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        mOnLoadmoreListener = listener;
    }

    /** The top of the content shows. */
    public boolean isAtTop() {
        return getScrollY() <= 0;
    }

    /** The end of the content shows. */
    public boolean isAtBottom() {
        // With no adapter this is true; otherwise the end is known only once every item is
        // measured, so a partly measured list never counts as being at the bottom.
        return mAdapter == null || (allMeasured() && getScrollY() >= maxScroll());
    }

    // ---- layout ----

    @Override
    public void requestLayout() {
        if (!mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid takes the size it is given whatever the spec mode; items are measured later
        // during layout, so only the header and footer are measured here.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        measureFullWidth(mHeaderView, contentWidth);
        measureFullWidth(mFooterView, contentWidth);
    }

    private void measureFullWidth(View view, int width) {
        if (view == null || view.getVisibility() == GONE) {
            return;
        }
        // A fixed layout height is measured exactly; MATCH_PARENT and WRAP_CONTENT are both
        // measured unbounded and so take their content height.
        int height = view.getLayoutParams().height;
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                height >= 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mHeaderView != null && mHeaderView.getVisibility() != GONE) {
            mHeaderView.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + mHeaderView.getMeasuredWidth(),
                    getPaddingTop() + mHeaderView.getMeasuredHeight());
        }
        int itemsTop = getPaddingTop();
        if (mHeaderView != null && mHeaderView.getVisibility() != GONE) {
            itemsTop += mHeaderView.getMeasuredHeight();
        }
        mBlockLayoutRequests = true;
        try {
            // changed covers a new size or position of the grid, which alters the column width;
            // every placement is then dropped and fill re-measures from the top down to the
            // current window.
            if (changed || mDataChanged || itemsTop != mItemsTop) {
                mItemsTop = itemsTop;
                // A data change arms one more load-more report even when the end was already in
                // view, for example after an append that still fits on screen.
                mLoadmoreArmed |= mDataChanged;
                mDataChanged = false;
                truncate(0);
            } else {
                // an item that changed its height moves the ones after it
                int first = -1;
                for (int i = 0; i < mActiveViews.size(); i++) {
                    int position = mActiveViews.keyAt(i);
                    View child = mActiveViews.valueAt(i);
                    // An attached item that re-measures to another height, or whose position is no
                    // longer measured, invalidates its own place and all later ones, and the
                    // lowest such position is kept. Example: attached 4, 5 and 6, with 5 grown
                    // from 200 to 260 px, give first = 5; truncate(5) keeps 0–4 and fill places 5
                    // onward again.
                    if (position >= mItemCount || measureItem(child) != mItemHeights[position]) {
                        first = first < 0 ? position : Math.min(first, position);
                    } else {
                        layoutItem(position, child);
                    }
                }
                if (first >= 0) {
                    truncate(first);
                }
            }
        } finally {
            mBlockLayoutRequests = false;
        }
        // Runs after the blocking has ended; fill sets the flag again for its own work.
        fill();
    }

    /** Attaches the items in view, detaches the others, places the footer. */
    private void fill() {
        // Without a width the column width would be zero, so no items are measured yet and only
        // the footer is placed.
        if (mAdapter == null || getWidth() == 0) {
            layoutFooter();
            return;
        }
        mBlockLayoutRequests = true;
        try {
            int count = mAdapter.getCount();
            // The adapter shrank before a layout pass dropped the stale places, so positions past
            // its end are cut off here.
            if (mItemCount > count) {
                truncate(count);
            }
            int top = getScrollY();
            // Extends placements until both columns reach the bottom of the window, attaching the
            // newly measured items that show.
            measureTo(top + getHeight(), top);
            // After the list shrank, the old scroll can lie past the end, so it is clamped back.
            // Example: maxScroll 1200 and scroll 1500 give scroll 1200.
            if (allMeasured() && top > maxScroll()) {
                scrollTo(0, maxScroll());
                top = getScrollY();
            }
            int bottom = top + getHeight();
            // Walks backwards because removeAt shifts the later entries of the SparseArray.
            for (int i = mActiveViews.size() - 1; i >= 0; i--) {
                int position = mActiveViews.keyAt(i);
                if (!isVisible(position, top, bottom)) {
                    View child = mActiveViews.valueAt(i);
                    mActiveViews.removeAt(i);
                    recycle(child);
                }
            }
            // Attaches measured but detached items that are now in view, such as ones scrolled
            // back into view; they go to their recorded place, and the next onLayout compares
            // their new measurement with mItemHeights.
            for (int position = 0; position < mItemCount; position++) {
                if (mActiveViews.get(position) == null && isVisible(position, top, bottom)) {
                    View child = obtainView(position);
                    measureItem(child);
                    attachItem(position, child);
                }
            }
            layoutFooter();
        } finally {
            mBlockLayoutRequests = false;
        }
        invalidate();
        checkLoadmore();
    }

    /** Measures items until both columns reach y, attaching those that show from visibleTop. */
    private void measureTo(int y, int visibleTop) {
        int count = mAdapter.getCount();
        int visibleBottom = visibleTop + getHeight();
        // Stops when the shorter column reaches y, so both columns cover the target even though
        // items come one at a time, or when the adapter runs out.
        while (mItemCount < count && Math.min(mColumnBottoms[0], mColumnBottoms[1]) < y) {
            int position = mItemCount;
            // Ties go to column 0. Example: bottoms 300 and 280 put the item in column 1; a 150 px
            // item makes them 300 and 430, so the next item goes to column 0.
            int column = mColumnBottoms[1] < mColumnBottoms[0] ? 1 : 0;
            View child = obtainView(position);
            int height = measureItem(child);
            // Positions arrive one at a time, so the arrays are full exactly when position equals
            // their length; doubling keeps all three the same size, 32, 64, 128.
            if (position == mItemTops.length) {
                int size = position * 2;
                mItemTops = Arrays.copyOf(mItemTops, size);
                mItemHeights = Arrays.copyOf(mItemHeights, size);
                mItemColumns = Arrays.copyOf(mItemColumns, size);
            }
            mItemTops[position] = mColumnBottoms[column];
            mItemHeights[position] = height;
            mItemColumns[position] = column;
            mColumnBottoms[column] += height;
            mItemCount++;
            // Items measured only to learn the column heights go straight to scrap.
            if (isVisible(position, visibleTop, visibleBottom)) {
                attachItem(position, child);
            } else {
                recycle(child);
            }
        }
    }

    /** Forgets the places of the items from position on. */
    private void truncate(int position) {
        for (int i = mActiveViews.size() - 1; i >= 0; i--) {
            if (mActiveViews.keyAt(i) >= position) {
                View child = mActiveViews.valueAt(i);
                mActiveViews.removeAt(i);
                recycle(child);
            }
        }
        // Column bottoms are rebuilt from the kept items, so the next measureTo continues from the
        // right heights; truncate(0) resets both to mItemsTop.
        mItemCount = Math.min(mItemCount, position);
        mColumnBottoms[0] = mItemsTop;
        mColumnBottoms[1] = mItemsTop;
        for (int i = 0; i < mItemCount; i++) {
            int column = mItemColumns[i];
            // Items in a column only stack downward, so this ends at the bottom of the column's
            // last kept item.
            mColumnBottoms[column] = Math.max(mColumnBottoms[column], mItemTops[i] + mItemHeights[i]);
        }
    }

    private View obtainView(int position) {
        View scrap = null;
        // Scrap is reused only for single-type adapters because views of different types are not
        // told apart here; the most recently recycled view goes first.
        if (mAdapter.getViewTypeCount() == 1 && !mScrapViews.isEmpty()) {
            scrap = mScrapViews.remove(mScrapViews.size() - 1);
        }
        View child = mAdapter.getView(position, scrap, this);
        // Children must carry MarginLayoutParams because measureItem and layoutItem cast to it;
        // other params keep their width and height.
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        } else if (!(lp instanceof MarginLayoutParams)) {
            child.setLayoutParams(new MarginLayoutParams(lp));
        }
        return child;
    }

    /** Measures an item to its column; returns the height it takes with its margins. */
    private int measureItem(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // Example: a 720 px grid with 16 px padding on each side has 344 px columns, and margins
        // of 8 and 8 leave the child 328 px wide.
        int width = Math.max(0, columnWidth() - lp.leftMargin - lp.rightMargin);
        // A fixed height is measured exactly; otherwise the height is unbounded and the item takes
        // its content height.
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
    }

    private void attachItem(int position, View child) {
        // an item handed out again takes the grid's state (a refresh disables the list's views)
        child.setEnabled(isEnabled());
        if (child instanceof ViewGroup) {
            EnableDisableHelper.enableDisableViewGroup((ViewGroup) child, isEnabled());
        }
        // Adds the child without requesting a layout, because this runs inside layout or
        // scrolling.
        addViewInLayout(child, -1, child.getLayoutParams(), true);
        mActiveViews.put(position, child);
        layoutItem(position, child);
    }

    private void layoutItem(int position, View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // Column 1 starts one column width right of the padding; with an odd content width the
        // last pixel stays empty.
        int left = getPaddingLeft() + mItemColumns[position] * columnWidth() + lp.leftMargin;
        int top = mItemTops[position] + lp.topMargin;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private void recycle(View child) {
        removeViewInLayout(child);
        if (mAdapter.getViewTypeCount() == 1) { // obtainView hands back no view of several types
            mScrapViews.add(child);
        }
    }

    private void layoutFooter() {
        if (mFooterView == null || mFooterView.getVisibility() == GONE) {
            return;
        }
        // The footer sits right under the longer column; the header height is already part of
        // mColumnBottoms through mItemsTop.
        int top = itemsBottom();
        if (!allMeasured()) {
            // the end is not known yet: keep the footer out of view
            top = Math.max(top, getScrollY() + getHeight());
        }
        mFooterView.layout(getPaddingLeft(), top, getPaddingLeft() + mFooterView.getMeasuredWidth(),
                top + mFooterView.getMeasuredHeight());
    }

    private void checkLoadmore() {
        // The end counts as visible only once every adapter item is measured and the longer column
        // ends inside the window; an empty adapter never reports.
        boolean endVisible = mAdapter != null && mAdapter.getCount() > 0 && allMeasured()
                && itemsBottom() <= getScrollY() + getHeight();
        boolean report = endVisible && (!mEndWasVisible || mLoadmoreArmed);
        mEndWasVisible = endVisible;
        // The arming lasts for a single check, whether or not it led to a report.
        mLoadmoreArmed = false;
        if (report && mOnLoadmoreListener != null) {
            // told after this layout or scroll step, so the listener may change the views
            post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the listener may be cleared before the posted call
                    // runs.
                    if (mOnLoadmoreListener != null) {
                        mOnLoadmoreListener.onLoadmore();
                    }
                }
            });
        }
    }

    /**
     * A half-open overlap test: an item ending exactly at the window top, or starting exactly at
     * its bottom, isn't visible. Example: an item from 400 to 600 with a window from 600 to 1400
     * is not visible.
     */
    private boolean isVisible(int position, int top, int bottom) {
        return mItemTops[position] < bottom && mItemTops[position] + mItemHeights[position] > top;
    }

    /**
     * Also true for an empty adapter, where mItemCount is 0.
     */
    private boolean allMeasured() {
        return mAdapter != null && mItemCount >= mAdapter.getCount();
    }

    private int columnWidth() {
        // Integer division, so both columns get the same width and any odd pixel is dropped.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / COLUMNS;
    }

    private int itemsBottom() {
        return Math.max(mColumnBottoms[0], mColumnBottoms[1]);
    }

    /** Valid once all items are measured. */
    private int maxScroll() {
        // Example: columns ending at 2000, 16 px bottom padding, a 100 px footer and an 800 px
        // view give 2000 + 16 + 100 - 800 = 1316.
        int bottom = itemsBottom() + getPaddingBottom();
        if (mFooterView != null && mFooterView.getVisibility() != GONE) {
            bottom += mFooterView.getMeasuredHeight();
        }
        return Math.max(0, bottom - getHeight());
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // The MATCH_PARENT width is never used for items, since measureItem always measures them
        // to the exact column width.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p)
                : new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    // ---- scrolling ----

    /** Scrolls the content by dy within its bounds; false when a bound stopped it. */
    private boolean scrollContentBy(int dy) {
        if (mAdapter == null) {
            return false;
        }
        int target = getScrollY() + dy;
        // Only a downward scroll can need new items measured, so that the bound is known before
        // clamping; scrolling up reuses existing placements.
        if (dy > 0) {
            mBlockLayoutRequests = true;
            try {
                // New visible items are attached at the target window before scrollTo moves there,
                // and fill below settles the rest.
                measureTo(target + getHeight(), target);
            } finally {
                mBlockLayoutRequests = false;
            }
        }
        // While not every item is measured the bottom is unknown, so only the top bound applies;
        // measureTo above has covered the target window or reached the adapter's end.
        int max = allMeasured() ? maxScroll() : Integer.MAX_VALUE;
        int scrollY = Math.max(0, Math.min(target, max));
        if (scrollY != getScrollY()) {
            scrollTo(0, scrollY);
        }
        fill();
        // Tells whether the whole step was applied; a clipped step ends a fling in mFlingRunnable.
        return scrollY == target;
    }

    private void fling(int velocityY) {
        // The y range is effectively unbounded here, because scrollContentBy enforces the real
        // bounds on each step.
        mScroller.fling(0, getScrollY(), 0, velocityY, 0, 0,
                Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
        postOnAnimation(mFlingRunnable);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A disabled grid neither intercepts nor scrolls, so touches go to the children.
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                obtainVelocityTracker().addMovement(ev);
                // a touch stops a fling and takes the gesture
                mIsBeingDragged = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                obtainVelocityTracker().addMovement(ev);
                // Once the finger moves past the slop, the grid takes the gesture from the child
                // it started on.
                if (!mIsBeingDragged && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    startDrag(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        obtainVelocityTracker().addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE: {
                float y = ev.getY();
                if (!mIsBeingDragged && Math.abs(y - mDownY) > mTouchSlop) {
                    startDrag(y);
                }
                if (mIsBeingDragged) {
                    // dy is the finger's travel since the last applied step and is positive when
                    // the finger moves up, which scrolls the content down; mLastY moves by the
                    // whole pixels applied, so fractions carry over to the next move.
                    int dy = (int) (mLastY - y);
                    if (dy != 0) {
                        mLastY -= dy;
                        scrollContentBy(dy);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Velocity in pixels per second, capped at the system maximum; it's negated
                    // because an upward finger means positive scrolling.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        fling(-velocity);
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Consumes every event, so the grid receives the rest of any gesture that reaches it.
        return true;
    }

    private void startDrag(float y) {
        mIsBeingDragged = true;
        // Restarting from this y keeps the slop distance from being applied as a jump.
        mLastY = y;
        ViewParent parent = getParent();
        if (parent != null) {
            // Keeps an enclosing scrolling parent from taking the gesture in the middle of a drag.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private VelocityTracker obtainVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        return mVelocityTracker;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        boolean more = false;
        if (!mTopEdge.isFinished()) {
            int save = canvas.save();
            // The glows are drawn in view coordinates, so the canvas is moved down by the scroll
            // offset to the visible top.
            canvas.translate(0, getScrollY());
            mTopEdge.setSize(getWidth(), getHeight());
            more = mTopEdge.draw(canvas);
            canvas.restoreToCount(save);
        }
        if (!mBottomEdge.isFinished()) {
            int save = canvas.save();
            canvas.translate(0, getScrollY() + getHeight());
            // The bottom glow is the top one flipped, rotated 180 degrees around the centre of the
            // bottom edge.
            canvas.rotate(180, getWidth() / 2f, 0);
            mBottomEdge.setSize(getWidth(), getHeight());
            more |= mBottomEdge.draw(canvas);
            canvas.restoreToCount(save);
        }
        if (more) {
            // Keeps redrawing while either glow is still animating.
            postInvalidateOnAnimation();
        }
    }
}
