/*
 * Pulling works by scrolling this FrameLayout itself: the header sits just above its top edge and
 * the footer just below its bottom, so a negative scrollY reveals the header and a positive one
 * the footer. Touches pass through onInterceptTouchEvent and onTouchEvent to startDragIfNeeded,
 * which fixes the direction for the gesture; pullEvent then scrolls by half the finger's travel
 * and sets the state, and onRelease either springs back or holds the loading view open and calls a
 * listener. mState goes reset, pull, release, refreshing, and leaves refreshing only through
 * onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvonia.ijugou.R;

/**
 * Wraps a refreshable view T. Dragging down while T is at its top (or up while it is at its
 * bottom, when an OnRefreshListener2 is set) pulls out a loading view; released past its
 * height, the view shows the refreshing state and calls the listener until onRefreshComplete().
 * Built from XML: the refreshable view is created from the same attributes (without id and tag),
 * and children written inside the tag go into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    /**
     * With only this listener set, a pull up never starts, because startDragIfNeeded needs
     * OnRefreshListener2 for that direction.
     */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Told the scroll of the header: negative while pulled down, positive while pulled up, 0 at rest. */
    public interface OnHeaderScrollListener {
        void onHeaderScroll(int y);
    }

    /**
     * Finger travel is divided by this, so a 200 px drag scrolls the view 100 px.
     */
    private static final float FRICTION = 2.0f;
    private static final int SCROLL_DURATION = 200;
    /**
     * Both loading views are this tall and a pull must reach it to arm a refresh; at density 2
     * that is 120 px of scroll, 240 px of finger travel.
     */
    private static final int LOADING_HEIGHT_DP = 60;

    private static final int STATE_RESET = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private final T mRefreshableView;
    private final LoadingView mHeader;
    private final LoadingView mFooter;
    private final int mLoadingHeight;
    private final int mTouchSlop;

    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private OnHeaderScrollListener mOnHeaderScrollListener;

    private int mState = STATE_RESET;
    /**
     * Fixed when a drag starts and kept through the refresh, so setState updates the footer rather
     * than the header while it is true.
     */
    private boolean mPullingUp;
    private boolean mIsBeingDragged;
    /**
     * mDownX and mDownY hold the touch-down point for the slop test; mInitialY is where the drag
     * itself began.
     */
    private float mDownX, mDownY, mInitialY;
    private ValueAnimator mScrollAnimator;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the padding written in XML belongs to the refreshable view
        setPadding(0, 0, 0, 0);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLoadingHeight = Math.round(LOADING_HEIGHT_DP * getResources().getDisplayMetrics().density);

        mRefreshableView = createRefreshableView(context, attrs);
        // Built from this view's own attributes, the child would otherwise carry the same id and
        // tag, and findViewById could return it instead of the wrapper; visibility is forced so
        // only the wrapper's XML visibility applies.
        mRefreshableView.setId(View.NO_ID);
        mRefreshableView.setTag(null);
        mRefreshableView.setVisibility(View.VISIBLE);
        // super.addView is needed because this class's addView forwards children to the
        // refreshable view; added first, it is drawn under the loading views.
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mHeader = new LoadingView(context, false);
        mFooter = new LoadingView(context, true);
        // Their height is fixed at mLoadingHeight, which onLayout reads back as the measured
        // height.
        super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight));
        super.addView(mFooter, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight));
    }

    /** Creates the wrapped view from the attributes of the XML tag. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the wrapped view shows its very top, so a drag down pulls the header. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the wrapped view shows its very end, so a drag up pulls the footer. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        // The two listener kinds exclude each other; passing null here turns pulling off, since
        // isPullEnabled then returns false.
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    public void setOnHeaderScrollListener(OnHeaderScrollListener listener) {
        mOnHeaderScrollListener = listener;
    }

    public boolean isRefreshing() {
        return mState == STATE_REFRESHING;
    }

    public void onRefreshComplete() {
        // Ignored unless refreshing, so a late or repeated call does not reset a pull in progress.
        if (mState == STATE_REFRESHING) {
            setState(STATE_RESET);
            smoothScrollTo(0);
        }
    }

    /** Children written inside the XML tag belong to the refreshable view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!(mRefreshableView instanceof ViewGroup)) {
            throw new UnsupportedOperationException("The refreshable view takes no children");
        }
        ((ViewGroup) mRefreshableView).addView(child, index, params);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // FrameLayout placed the loading views at the top; moving them outside the bounds, the
        // header ending at 0 and the footer starting at height, means they show only while scrollY
        // is nonzero.
        mHeader.layout(0, -mHeader.getMeasuredHeight(), width, 0);
        mFooter.layout(0, height, width, height + mFooter.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isPullEnabled() || mState == STATE_REFRESHING) {
            mIsBeingDragged = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfNeeded(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Once a drag starts, returning true takes the rest of the gesture from the child, which
        // receives a cancel, and later moves arrive in onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isPullEnabled() || mState == STATE_REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // reached only when no child took the touch
                if (isReadyForPullStart() || (mOnRefreshListener2 != null && isReadyForPullEnd())) {
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    mIsBeingDragged = false;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfNeeded(ev);
                }
                if (mIsBeingDragged) {
                    pullEvent(ev.getY());
                }
                // Moves are consumed even before the slop is passed, so the gesture stays with
                // this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    onRelease();
                }
                return true;
        }
        return false;
    }

    private boolean isPullEnabled() {
        return mOnRefreshListener != null || mOnRefreshListener2 != null;
    }

    private void startDragIfNeeded(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        float dx = ev.getX() - mDownX;
        // A drag starts only when the move is vertical past the touch slop and more vertical than
        // horizontal; with slop 16, dy 30 and dx 40 stays with the child as a sideways swipe.
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        // Pulling up also needs OnRefreshListener2, so mOnRefreshListener2 is non-null whenever
        // mPullingUp is true.
        if (dy > 0 && isReadyForPullStart()) {
            mPullingUp = false;
        } else if (dy < 0 && mOnRefreshListener2 != null && isReadyForPullEnd()) {
            mPullingUp = true;
        } else {
            return;
        }
        mIsBeingDragged = true;
        // Measuring from here rather than from mDownY makes the first pullEvent give 0 instead of
        // jumping by the slop.
        mInitialY = ev.getY();
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
        }
    }

    private void pullEvent(float y) {
        int value = Math.round((mInitialY - y) / FRICTION);
        // Clamped to the drag's side, so moving back past the start point holds at 0 instead of
        // revealing the other loading view; e.g. a drag down begun at y 300 with the finger now at
        // 500 gives (300 - 500) / 2 = -100.
        value = mPullingUp ? Math.max(value, 0) : Math.min(value, 0);
        setHeaderScroll(value);
        // With mLoadingHeight 120, -100 stays STATE_PULL and -120 or beyond is STATE_RELEASE;
        // setState ignores repeats, so labels change only at the crossing.
        setState(Math.abs(value) >= mLoadingHeight ? STATE_RELEASE : STATE_PULL);
    }

    private void onRelease() {
        // Released short of the loading height, the view springs back without calling any
        // listener.
        if (mState != STATE_RELEASE) {
            setState(STATE_RESET);
            smoothScrollTo(0);
            return;
        }
        setState(STATE_REFRESHING);
        // Stopping at plus or minus mLoadingHeight keeps the active loading view fully shown while
        // refreshing.
        smoothScrollTo(mPullingUp ? mLoadingHeight : -mLoadingHeight);
        if (mPullingUp) {
            mOnRefreshListener2.onPullUpToRefresh(this);
        } else if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else {
            mOnRefreshListener2.onPullDownToRefresh(this);
        }
    }

    private void setState(int state) {
        if (state == mState) {
            return;
        }
        mState = state;
        // Only the loading view of the current direction changes, except that a reset returns both
        // to their pull label.
        LoadingView active = mPullingUp ? mFooter : mHeader;
        active.show(state);
        if (state == STATE_RESET) {
            mHeader.show(STATE_RESET);
            mFooter.show(STATE_RESET);
        }
    }

    private void setHeaderScroll(int value) {
        scrollTo(0, value);
        if (mOnHeaderScrollListener != null) {
            // Called on each drag move and each animation frame, with the same sign as scrollY.
            mOnHeaderScrollListener.onHeaderScroll(value);
        }
    }

    private void smoothScrollTo(int target) {
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
            mScrollAnimator = null;
        }
        int from = getScrollY();
        // Already at the target: no animation and no listener call.
        if (from == target) {
            return;
        }
        mScrollAnimator = ValueAnimator.ofInt(from, target);
        mScrollAnimator.setDuration(SCROLL_DURATION);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderScroll((Integer) animation.getAnimatedValue());
            }
        });
        mScrollAnimator.start();
    }

    /** For AbsListView subclasses: the first item shows whole at the top. */
    protected static boolean isFirstItemVisible(AbsListView view) {
        Adapter adapter = view.getAdapter();
        // With no adapter, no items or no children laid out, the list counts as at its top, so an
        // empty list can still be pulled.
        if (adapter == null || adapter.isEmpty() || view.getChildCount() == 0) {
            return true;
        }
        // Position 0 first on screen but partly scrolled above the top padding is not yet ready.
        return view.getFirstVisiblePosition() == 0
                && view.getChildAt(0).getTop() >= view.getPaddingTop();
    }

    /** For AbsListView subclasses: the last item shows whole at the bottom. */
    protected static boolean isLastItemVisible(AbsListView view) {
        Adapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty() || view.getChildCount() == 0) {
            return true;
        }
        // For example, 20 items with position 18 the last shown returns false before any child is
        // looked at.
        if (view.getLastVisiblePosition() < adapter.getCount() - 1) {
            return false;
        }
        View last = view.getChildAt(view.getChildCount() - 1);
        return last.getBottom() <= view.getHeight() - view.getPaddingBottom();
    }

    /** The header (or footer) shown while pulling: a label and a spinner while refreshing. */
    private static class LoadingView extends LinearLayout {
        private final ProgressBar progressBar;
        private final TextView label;
        private final String pullLabel, releaseLabel, refreshingLabel;

        LoadingView(Context context, boolean footer) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            progressBar.setVisibility(GONE);
            addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            label = new TextView(context);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = Math.round(8 * getResources().getDisplayMetrics().density);
            addView(label, lp);

            // The footer uses the from-bottom labels and a general loading text while refreshing.
            if (footer) {
                pullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
                releaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
                refreshingLabel = context.getString(R.string.msg_loading);
            } else {
                pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
                releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
                refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
            }
            // Starts on the pull label so it reads right the first time it scrolls into view.
            show(STATE_RESET);
        }

        void show(int state) {
            progressBar.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
            if (state == STATE_RELEASE) {
                label.setText(releaseLabel);
            } else if (state == STATE_REFRESHING) {
                label.setText(refreshingLabel);
            } else {
                label.setText(pullLabel);
            }
        }
    }
}
