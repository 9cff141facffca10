/*
 * Wraps a ScrollViewExt in PullToRefreshBase and judges pull readiness by scroll offset against
 * its first child instead of by visible items.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.scrollviewext.ScrollViewExt;

/** The content written inside its XML tag goes into the ScrollViewExt. */
public class PullToRefreshScrollViewExt extends PullToRefreshBase<ScrollViewExt> {

    public PullToRefreshScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollViewExt createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollViewExt(context, attrs);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().getScrollY() <= 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ScrollViewExt scrollView = getRefreshableView();
        View content = scrollView.getChildAt(0);
        // Ready when scrollY reaches content height minus view height, e.g. 1500 - 600 = 900.
        // Content shorter than the view gives a negative limit, so it counts as ready, and so does
        // having no child at all.
        return content == null || scrollView.getScrollY() >= content.getHeight() - scrollView.getHeight();
    }
}
