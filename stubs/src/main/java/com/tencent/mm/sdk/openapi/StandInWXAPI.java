/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), which is not served. There is no
 * WeChat here: this keeps what the app sent (the static field below, for tests
 * to read), and answers every request as WeChat does after a share that went
 * through: it opens the app's wxapi.WXEntryActivity with a success response, which
 * handleIntent reads back.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class StandInWXAPI implements IWXAPI {

    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

    /** the last request sent */
    public static volatile BaseReq lastRequest;

    private Context context;

    StandInWXAPI(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    /**
     * Unlike the real SDK, this never reaches WeChat and always answers ERR_OK at once.
     */
    @Override
    public boolean sendReq(BaseReq req) {
        lastRequest = req;

        String packageName = context.getPackageName();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, packageName + ".wxapi.WXEntryActivity"));
        intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (!intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        handler.onResp(resp);
        return true;
    }
}
