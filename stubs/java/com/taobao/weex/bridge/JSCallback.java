/*
 * Stand-in for the Weex host's JSCallback: hands a result back to the JS function.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
