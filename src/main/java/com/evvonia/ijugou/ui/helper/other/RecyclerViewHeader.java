package com.evvonia.ijugou.ui.helper.other;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A header laid out over the top of a RecyclerView (both in one FrameLayout).
 * Once attached, the list keeps room for the header above its first row and,
 * if asked, the header moves up and down with the list through its translationY.
 */
public class RecyclerViewHeader extends RelativeLayout {

    private RecyclerView recyclerView;

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param recyclerView   the list under this header
     * @param scrollWithList true: the header scrolls with the list; false: it stays in place
     */
    public void attachTo(RecyclerView recyclerView, boolean scrollWithList) {
        this.recyclerView = recyclerView;
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // the items of the first row start below the header
                if (parent.getChildAdapterPosition(view) < getFirstRowCount(parent)) {
                    outRect.top = getMeasuredHeight();
                }
            }
        });
        if (scrollWithList) {
            // added after the caller's own listeners, so it runs before them (they run last added first)
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    followList();
                }
            });
        }
    }

    /**
     * Puts the header back in its place (the list is back at its top).
     */
    public void restore() {
        setTranslationY(0);
    }

    private int getFirstRowCount(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return 1;
    }

    private void followList() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        View first = layoutManager.findViewByPosition(0);
        if (first != null) {
            // the room kept above the first item is where the header belongs
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) first.getLayoutParams();
            setTranslationY(layoutManager.getDecoratedTop(first) - lp.topMargin - recyclerView.getPaddingTop());
        } else if (layoutManager.getItemCount() > 0) {
            // the first row is scrolled out of sight
            setTranslationY(-getHeight());
        } else {
            setTranslationY(0);
        }
    }
}
