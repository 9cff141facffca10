package com.evvonia.ijugou.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a shop page in the browser
 */
public class BrowserHelper {

    /**
     * @param url
     * @param activity
     */
    public static void browser(String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * @param url
     * @param title title of the product, the browser shows its own
     * @param activity
     */
    public static void browser(String url, String title, Activity activity) {
        browser(url, activity);
    }
}
