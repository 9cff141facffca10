/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), which is not served: only the
 * members the app calls.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
