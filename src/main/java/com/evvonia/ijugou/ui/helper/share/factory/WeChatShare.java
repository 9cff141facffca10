/*
 * Sends a ShareItem to WeChat as a web page message and reports the outcome through setResult.
 * share builds the message with a 120 by 120 JPEG thumbnail, registers a local broadcast receiver,
 * then sends the request; if WeChat does not take it, the receiver is removed and failure is
 * reported at once. Otherwise the receiver waits for WECHAT_SHARE_ACTION, lets the WeChat API
 * parse the intent, and on the response unregisters itself and reports success when the error code
 * is ERR_OK. The scene field picks chat or timeline and is set by subclasses through the protected
 * constructor.
 */
package com.evvonia.ijugou.ui.helper.share.factory;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Share to a WeChat chat: the item goes as a web page with its picture as thumbnail.
 * WeChat answers through wxapi.WXEntryActivity, which passes the answer on as the local
 * broadcast WECHAT_SHARE_ACTION.
 */
public class WeChatShare extends Share {

    private static final String WX_APP_ID = "WX_APP_ID";
    private static final String WECHAT_SHARE_ACTION = "WECHAT_SHARE_ACTION";
    /**
     * Thumbnail side in px; the picture is scaled to a square whatever its shape, so a 400 by 300
     * image is squashed to 120 by 120.
     */
    private static final int THUMB_SIZE = 120;

    private Activity activity;
    private int scene;
    private IWXAPI api;
    /**
     * Non-null only from registerReceiver until a response, a failed send or clear, which keeps a
     * second share from registering a second receiver.
     */
    private WeChatResultReceiver weChatResultReceiver = null;

    public WeChatShare(Activity activity) {
        this(activity, activity.getString(R.string.share_app_wechat),
                R.drawable.share_icon_app_wechat, SendMessageToWX.Req.WXSceneSession);
    }

    protected WeChatShare(Activity activity, String appName, int imgId, int scene) {
        super(appName, imgId);
        this.activity = activity;
        this.scene = scene;
        api = WXAPIFactory.createWXAPI(activity, WX_APP_ID);
    }

    /**
     * Draws a drawable on a bitmap of the given size
     *
     * @param drawable
     * @param width
     * @param height
     * @return the bitmap
     */
    public static Bitmap convertToBitmap(Drawable drawable, int width, int height) {
        // setBounds makes the drawable fill the whole bitmap, stretching it when its own aspect
        // differs from width by height.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public boolean share(ShareItem shareItem) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(shareItem.url));
        msg.title = shareItem.title;
        msg.description = shareItem.description;
        Bitmap thumb = Bitmap.createScaledBitmap(shareItem.image, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The JPEG bytes at quality 85 become the thumbnail data carried inside the message.
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        msg.thumbData = out.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = scene;

        // The receiver exists before the request leaves, and is taken down again below if sendReq
        // refuses it, so no receiver is left waiting for a response that never comes.
        registerReceiver();
        if (!api.sendReq(req)) {
            clear();
            ToastHelper.error(activity, activity.getString(R.string.msg_share_failed));
            setResult(activity, false, false);
            return false;
        }
        return true;
    }

    @Override
    public void clear() {
        // The null check makes repeated calls do nothing after the first.
        if (weChatResultReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(weChatResultReceiver);
            weChatResultReceiver = null;
        }
    }

    private void registerReceiver() {
        if (weChatResultReceiver == null) {
            weChatResultReceiver = new WeChatResultReceiver();
            LocalBroadcastManager.getInstance(activity).registerReceiver(weChatResultReceiver,
                    new IntentFilter(WECHAT_SHARE_ACTION));
        }
    }

    private class WeChatResultReceiver extends BroadcastReceiver implements IWXAPIEventHandler {

        @Override
        public void onReceive(Context context, Intent intent) {
            // handleIntent reads the WeChat response out of the broadcast and calls onResp on this
            // same object.
            api.handleIntent(intent, this);
        }

        @Override
        public void onResp(BaseResp resp) {
            clear();
            // Any error code other than ERR_OK is reported as a failed share.
            WeChatShare.this.setResult(activity, resp.errCode == BaseResp.ErrCode.ERR_OK, true);
        }
    }
}
