/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), which is not served: only the
 * members the app calls. See StandInWXAPI for what it does with them.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /**
     * Sends a request to WeChat; WeChat answers by opening the app's wxapi.WXEntryActivity
     */
    boolean sendReq(BaseReq req);

    /**
     * Reads WeChat's answer from the intent WXEntryActivity was opened with and hands it
     * to handler.onResp; false if the intent holds none
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
