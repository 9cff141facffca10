/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), which is not served: only the
 * members the app calls.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public interface IMediaObject {
    }

    public String title;
    public String description;
    /** the thumbnail, JPEG or PNG bytes */
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
