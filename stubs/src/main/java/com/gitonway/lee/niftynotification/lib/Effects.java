/*
 * Stand-in for NiftyNotification (com.gitonway.lee.niftynotification.lib), which is not
 * served: a small working replacement with the members ToastHelper calls. The way a
 * notification comes in.
 */
package com.gitonway.lee.niftynotification.lib;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Only slideIn here, unlike the library's enum.
 */
public enum Effects {

    /** slides down from above the top of the content */
    slideIn;

    Animation inAnimation(long duration) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(duration);
        return animation;
    }
}
