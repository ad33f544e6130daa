// Stand-in for the uni-app runtime (served by no registry): only what Main uses, written from its calls.
package com.taobao.weex.bridge;

/** A JavaScript callback: invoke answers once, invokeAndKeepAlive keeps it for more calls. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
