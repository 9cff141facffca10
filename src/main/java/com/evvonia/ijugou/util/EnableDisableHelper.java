package com.evvonia.ijugou.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Enables or disables all the views inside a ViewGroup (while a list loads)
 */
public class EnableDisableHelper {

    /**
     * @param viewGroup
     * @param enabled
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }
}
