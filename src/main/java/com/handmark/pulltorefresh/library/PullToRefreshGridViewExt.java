/*
 * Puts a GridViewWithHeaderAndFooter, built from the same XML attributes, inside
 * PullToRefreshBase. It answers the pull-readiness checks from item visibility: the start edge is
 * ready when the first item shows, and the end edge when the last item does.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class PullToRefreshGridViewExt extends PullToRefreshBase<GridViewWithHeaderAndFooter> {

    public PullToRefreshGridViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridViewWithHeaderAndFooter createRefreshableView(Context context, AttributeSet attrs) {
        return new GridViewWithHeaderAndFooter(context, attrs);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return isFirstItemVisible(getRefreshableView());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return isLastItemVisible(getRefreshableView());
    }

    /**
     * Forwards to the inner grid, so the adapter is set on the view made by createRefreshableView,
     * not on this wrapper.
     */
    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }
}
