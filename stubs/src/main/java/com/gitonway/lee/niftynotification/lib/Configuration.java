/*
 * Stand-in for NiftyNotification (com.gitonway.lee.niftynotification.lib), which is not
 * served: a small working replacement with the members ToastHelper calls. This is how a
 * notification looks and how long it shows. Colours are "#AARRGGBB" strings; the
 * background colour "null" keeps the layout's own background. Sizes are in dp, times in ms.
 */
package com.gitonway.lee.niftynotification.lib;

import android.view.Gravity;

/**
 * Copies every setting from a Builder when build() is called and keeps them in final fields. The
 * Builder starts with defaults of 700 ms animation, 1500 ms display, 48 dp height, 5 dp padding
 * and two centred text lines. Each setter returns the same builder, so calls can be chained.
 */
public class Configuration {

    final long animDuration;
    final long displayDuration;
    final String backgroundColor;
    final String textColor;
    final String iconBackgroundColor;
    final int textPadding;
    final int viewHeight;
    final int textLines;
    final int textGravity;

    private Configuration(Builder builder) {
        animDuration = builder.animDuration;
        displayDuration = builder.displayDuration;
        backgroundColor = builder.backgroundColor;
        textColor = builder.textColor;
        iconBackgroundColor = builder.iconBackgroundColor;
        textPadding = builder.textPadding;
        viewHeight = builder.viewHeight;
        textLines = builder.textLines;
        textGravity = builder.textGravity;
    }

    public static class Builder {

        private long animDuration = 700;
        private long displayDuration = 1500;
        private String backgroundColor = "null";
        private String textColor = "#FF000000";
        private String iconBackgroundColor = "#00000000";
        private int textPadding = 5;
        private int viewHeight = 48;
        private int textLines = 2;
        private int textGravity = Gravity.CENTER;

        public Builder setAnimDuration(long animDuration) {
            this.animDuration = animDuration;
            return this;
        }

        // (sic) the name the app calls
        public Builder setDispalyDuration(long displayDuration) {
            this.displayDuration = displayDuration;
            return this;
        }

        public Builder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setTextColor(String textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setIconBackgroundColor(String iconBackgroundColor) {
            this.iconBackgroundColor = iconBackgroundColor;
            return this;
        }

        public Builder setTextPadding(int textPadding) {
            this.textPadding = textPadding;
            return this;
        }

        public Builder setViewHeight(int viewHeight) {
            this.viewHeight = viewHeight;
            return this;
        }

        public Builder setTextLines(int textLines) {
            this.textLines = textLines;
            return this;
        }

        public Builder setTextGravity(int textGravity) {
            this.textGravity = textGravity;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
