/*
 * Wraps a StaggeredGridView in PullToRefreshBase and leaves both pull-readiness checks to the
 * grid's own isAtTop and isAtBottom. The adapter and the load-more listener are passed straight
 * through to the inner grid.
 */
package libs.PullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import libs.StaggeredGridView.StaggeredGridView;

public class PullToRefreshStaggeredGridView extends PullToRefreshBase<StaggeredGridView> {

    public PullToRefreshStaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected StaggeredGridView createRefreshableView(Context context, AttributeSet attrs) {
        return new StaggeredGridView(context, attrs);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().isAtTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return getRefreshableView().isAtBottom();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    /**
     * Nothing is stored here; the listener goes to the inner StaggeredGridView, and its load-more
     * behaviour is defined there.
     */
    public void setOnLoadmoreListener(StaggeredGridView.OnLoadmoreListener listener) {
        getRefreshableView().setOnLoadmoreListener(listener);
    }
}
