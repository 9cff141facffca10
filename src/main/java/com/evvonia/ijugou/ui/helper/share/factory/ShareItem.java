/*
 * Holder for the content to share, filled from the launching intent's extras.
 */
package com.evvonia.ijugou.ui.helper.share.factory;

import android.graphics.Bitmap;

public class ShareItem {
    public String title;
    public String description;
    public Bitmap image;
    public String url;
    public String pid;
}
