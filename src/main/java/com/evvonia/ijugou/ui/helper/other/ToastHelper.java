/*
 * Shows short notifications that slide into an activity, using the NiftyNotification library. The
 * info, warning and error variants differ only in their icon and all share one static
 * configuration with an 800 ms animation, a 2000 ms display, grey text of up to three lines and a
 * view height of 55. cancel clears the library manager's queue.
 */
package com.evvonia.ijugou.ui.helper.other;

import android.app.Activity;
import android.view.Gravity;

import com.gitonway.lee.niftynotification.lib.Configuration;
import com.gitonway.lee.niftynotification.lib.Effects;
import com.gitonway.lee.niftynotification.lib.Manager;
import com.gitonway.lee.niftynotification.lib.NiftyNotificationView;
import com.evvonia.ijugou.R;

public class ToastHelper {

    /**
     * Built once when the class loads and shared by every variant, so any change here affects all
     * notifications.
     */
    private static final Configuration cfg = new Configuration.Builder()
            .setAnimDuration(800)
            .setDispalyDuration(2000)
            .setBackgroundColor("null")
            .setTextColor("#FF666666")
            .setIconBackgroundColor("#00000000")
            .setTextPadding(5)
            .setViewHeight(55)
            .setTextLines(3)
            .setTextGravity(Gravity.CENTER_VERTICAL)
            .build();

    public static void info(Activity activity, CharSequence text) {
        NiftyNotificationView.build(activity, text, Effects.slideIn, R.layout.toast, cfg)
                .setIcon(R.drawable.toast_icon_info)
                .show();
    }

    public static void warning(Activity activity, CharSequence text) {
        NiftyNotificationView.build(activity, text, Effects.slideIn, R.layout.toast, cfg)
                .setIcon(R.drawable.toast_icon_warning)
                .show();
    }

    public static void error(Activity activity, CharSequence text) {
        NiftyNotificationView.build(activity, text, Effects.slideIn, R.layout.toast, cfg)
                .setIcon(R.drawable.toast_icon_error)
                .show();
    }

    /**
     * Clears the queue held by the library's singleton manager.
     */
    public static void cancel() {
        Manager.getInstance().clearQueue();
    }

}
