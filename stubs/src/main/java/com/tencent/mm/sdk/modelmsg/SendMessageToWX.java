/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), which is not served: only the
 * members the app calls.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {

    public static class Req extends BaseReq {

        /** to a chat */
        public static final int WXSceneSession = 0;
        /** to the moments (timeline) */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }

    public static class Resp extends BaseResp {
    }
}
