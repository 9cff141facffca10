/*
 * Turns a target name constant into a new Share bound to the given activity.
 */
package com.evvonia.ijugou.ui.helper.share.factory;

import android.app.Activity;

public class ShareFactory {

    /**
     * These values are matched exactly and case-sensitively by createShare.
     */
    public static final String APP_NAME_WE_CHAT_MOMENT = "WeChatMoment";
    public static final String APP_NAME_WE_CHAT = "WeChat";
    public static final String APP_NAME_WEIBO = "Weibo";
    public static final String APP_NAME_QQ_ZONE = "QQZone";
    public static final String APP_NAME_QQ = "QQ";

    /**
     * Creates a fresh instance on each call. A name that matches none of the five constants leaves
     * share null, and a null appName makes the string switch throw NullPointerException.
     */
    public static Share createShare(String appName, Activity activity){
        Share share = null;

        switch (appName){
            case APP_NAME_WE_CHAT_MOMENT:
                share = new WeChatMomentShare(activity);
                break;
            case APP_NAME_WE_CHAT:
                share = new WeChatShare(activity);
                break;
            case APP_NAME_WEIBO:
                share = new WeiboShare(activity);
                break;
            case APP_NAME_QQ_ZONE:
                share = new QQZoneShare(activity);
                break;
            case APP_NAME_QQ:
                share = new QQShare(activity);
                break;
        }

        return share;
    }

}
