/*
 * Stand-in for NiftyNotification (com.gitonway.lee.niftynotification.lib), which is not
 * served: a small working replacement with the members ToastHelper calls. Keeps the
 * notifications on screen and takes each away when its time is up.
 */
package com.gitonway.lee.niftynotification.lib;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class Manager {

    private static Manager manager = new Manager();

    public static Manager getInstance() {
        return manager;
    }

    private final ArrayList<View> queue = new ArrayList<View>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Manager() {
    }

    /**
     * Adds the view to the parent, and removes it after the delay
     */
    void show(ViewGroup parent, final View view, ViewGroup.LayoutParams lp, long delay) {
        parent.addView(view, lp);
        queue.add(view);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                remove(view);
            }
        }, delay);
    }

    /**
     * Removes all the notifications shown
     */
    public void clearQueue() {
        handler.removeCallbacksAndMessages(null);
        for (View view : new ArrayList<View>(queue)) {
            remove(view);
        }
    }

    private void remove(View view) {
        view.clearAnimation();
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        queue.remove(view);
    }
}
