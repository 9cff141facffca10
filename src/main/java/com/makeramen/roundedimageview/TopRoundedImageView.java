package com.makeramen.roundedimageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A RoundedImageView with only its top corners rounded: by the radius given in XML
 * (riv_corner_radius), or 5dp when none is given.
 */
public class TopRoundedImageView extends RoundedImageView {

    private static final float DEFAULT_RADIUS_DP = 5f;

    public TopRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float radius = getMaxCornerRadius();
        if (radius <= 0) {
            radius = DEFAULT_RADIUS_DP * getResources().getDisplayMetrics().density;
        }
        setCornerRadius(Corner.TOP_LEFT, radius);
        setCornerRadius(Corner.TOP_RIGHT, radius);
        setCornerRadius(Corner.BOTTOM_RIGHT, 0);
        setCornerRadius(Corner.BOTTOM_LEFT, 0);
    }
}
