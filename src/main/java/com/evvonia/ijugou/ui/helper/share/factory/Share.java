/*
 * Base type for one share target: it holds the display name and icon resource the grid shows, and
 * gives subclasses setResult to report an outcome.
 */
package com.evvonia.ijugou.ui.helper.share.factory;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class Share {

    public static final String SHARE_RESULT = "SHARE_RESULT";
    public static final int SHARE_REQUEST = 1;

    protected int imgId;
    protected String appName;

    protected Share(String appName,int imgId){
        this.appName = appName;
        this.imgId = imgId;
    }

    public String getAppName() {
        return appName;
    }

    public int getImgId() {
        return imgId;
    }

    public abstract boolean share(ShareItem shareItem);

    public abstract void clear();

    /**
     * Publishes the outcome twice with the same extra key, as a local broadcast with action
     * SHARE_RESULT and as the activity result with code SHARE_REQUEST; the activity finishes only
     * when finish is true.
     */
    protected void setResult(Activity activity,boolean result,boolean finish) {
        Intent intent = new Intent();
        intent.putExtra(SHARE_RESULT, result);
        intent.setAction(SHARE_RESULT);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.setResult(SHARE_REQUEST, intent);

        if(finish){
            activity.finish();
        }
    }
}
