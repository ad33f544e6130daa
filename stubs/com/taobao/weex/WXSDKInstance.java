// Stand-in for the uni-app runtime (served by no registry): only what Main uses, written from its calls.
package com.taobao.weex;

import android.content.Context;

/** The page instance that the host hands a module: it answers the Context that the module runs in. */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
