// Stand-in for the uni-app runtime (served by no registry): only what Main uses, written from its calls.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/** The uni-app name of a JavaScript callback, with invoke and invokeAndKeepAlive. */
public interface UniJSCallback extends JSCallback {
}
