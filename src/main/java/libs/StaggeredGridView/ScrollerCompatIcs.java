/*
 * Wraps Scroller.getCurrVelocity, annotated for API level 14, to return the current fling
 * velocity.
 */
package libs.StaggeredGridView;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.Scroller;

class ScrollerCompatIcs {
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static float getCurrVelocity(Scroller scroller) {
        return scroller.getCurrVelocity();
    }
}
