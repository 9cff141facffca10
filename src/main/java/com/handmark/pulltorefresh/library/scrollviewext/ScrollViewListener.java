/*
 * Callback that receives a ScrollViewExt together with its new and previous x and y scroll
 * offsets.
 */
package com.handmark.pulltorefresh.library.scrollviewext;

public interface ScrollViewListener {
    void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);
}
