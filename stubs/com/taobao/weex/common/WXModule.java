// Stand-in for the uni-app runtime (served by no registry): only what Main uses, written from its calls.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/** Base of a native module: the host sets both instance fields before it calls a method. */
public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
    public WXSDKInstance mUniSDKInstance;
}
