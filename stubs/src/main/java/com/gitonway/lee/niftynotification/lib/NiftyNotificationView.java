/*
 * Stand-in for NiftyNotification (com.gitonway.lee.niftynotification.lib), which is not
 * served: a small working replacement with the members ToastHelper calls. Inflates the
 * given layout (one ImageView for the icon and one TextView for the text, found by type),
 * and shows it at the top of the activity's content for the configured time.
 */
package com.gitonway.lee.niftynotification.lib;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Builds the whole view in the constructor: it takes the first ImageView and the first TextView
 * found depth first and applies the Configuration to them. show() hands the view to Manager, which
 * removes it after animDuration plus displayDuration, so the defaults give 700 + 1500 = 2200 ms.
 * show() then starts the slide-in animation.
 */
public class NiftyNotificationView {

    private Activity activity;
    private Effects effect;
    private Configuration cfg;
    private View view;
    private ImageView ivIcon;

    private NiftyNotificationView(Activity activity, CharSequence text, Effects effect,
                                  int layoutId, Configuration cfg) {
        this.activity = activity;
        this.effect = effect;
        this.cfg = cfg;

        view = LayoutInflater.from(activity).inflate(layoutId, null);
        ivIcon = findView(view, ImageView.class);
        TextView tvText = findView(view, TextView.class);

        if (!"null".equals(cfg.backgroundColor)) {
            view.setBackgroundColor(Color.parseColor(cfg.backgroundColor));
        }
        ivIcon.setBackgroundColor(Color.parseColor(cfg.iconBackgroundColor));
        tvText.setText(text);
        tvText.setTextColor(Color.parseColor(cfg.textColor));
        tvText.setMaxLines(cfg.textLines);
        tvText.setGravity(cfg.textGravity);
        int padding = dp2px(cfg.textPadding);
        tvText.setPadding(padding, padding, padding, padding);
    }

    public static NiftyNotificationView build(Activity activity, CharSequence text, Effects effect,
                                              int layoutId, Configuration cfg) {
        return new NiftyNotificationView(activity, text, effect, layoutId, cfg);
    }

    public NiftyNotificationView setIcon(int iconResId) {
        ivIcon.setImageResource(iconResId);
        return this;
    }

    public void show() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp2px(cfg.viewHeight), Gravity.TOP);
        Manager.getInstance().show(content, view, lp, cfg.animDuration + cfg.displayDuration);
        view.startAnimation(effect.inAnimation(cfg.animDuration));
    }

    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * The first view of the type in the tree, depth first
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
