/*
 * Two entry points for setting the view shown when content is empty.
 */
package libs.PullToRefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
    public void setEmptyView(View emptyView);
    public void setEmptyViewInternal(View emptyView);
}
