package com.evvonia.ijugou.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ProductItem;
import com.evvonia.ijugou.ui.helper.share.factory.Share;
import com.evvonia.ijugou.ui.helper.share.factory.WeChatShare;
import com.evvonia.ijugou.ui.helper.share.ui.ShareActivity;

import java.io.ByteArrayOutputStream;

/**
 * Opens the share screen for a product or for the app, and reports shares to the server
 */
public class ShareHelper {

    private static final int SOFTWARE_ICON_SIZE = 144;

    /**
     * Share a product; the result comes back to activity (request Share.SHARE_REQUEST)
     * and as a local broadcast Share.SHARE_RESULT
     *
     * @param activity
     * @param product
     * @param image the product's picture as shown
     */
    public static void shareProduct(Activity activity, ProductItem product, Bitmap image) {
        share(activity, product.title, product.description,
                HttpHelper.getInstance().getShareURL(product.pid), product.pid,
                image, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Share the app itself, with its icon
     *
     * @param activity
     */
    public static void shareSoftware(Activity activity) {
        Drawable icon = activity.getApplicationInfo().loadIcon(activity.getPackageManager());
        Bitmap image = WeChatShare.convertToBitmap(icon, SOFTWARE_ICON_SIZE, SOFTWARE_ICON_SIZE);
        share(activity, activity.getString(R.string.app_name),
                activity.getString(R.string.share_software_description),
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                null, image, Bitmap.CompressFormat.PNG);
    }

    /**
     * Count a share of the product on the server
     *
     * @param pid
     */
    public static void shareProductRequest(final String pid) {
        new Thread() {
            @Override
            public void run() {
                HttpHelper.getInstance().shareRequest(pid);
            }
        }.start();
    }

    private static void share(Activity activity, String title, String description,
                              String url, String pid, Bitmap image, Bitmap.CompressFormat format) {
        // the picture goes to ShareActivity as bytes: a photo as JPEG keeps the intent small
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(format, 90, out);

        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("url", url);
        intent.putExtra("pid", pid);
        intent.putExtra("image", out.toByteArray());
        activity.startActivityForResult(intent, Share.SHARE_REQUEST);
    }
}
