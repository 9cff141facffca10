/*
 * Reuses the WeChat chat share, with its own label and icon and the timeline scene, so the same
 * send and result path posts to moments instead.
 */
package com.evvonia.ijugou.ui.helper.share.factory;

import android.app.Activity;

import com.evvonia.ijugou.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Share to the WeChat moments (timeline)
 */
public class WeChatMomentShare extends WeChatShare {

    public WeChatMomentShare(Activity activity) {
        super(activity, activity.getString(R.string.share_app_wechat_moment),
                R.drawable.share_icon_app_wechat_moment, SendMessageToWX.Req.WXSceneTimeline);
    }
}
