/*
 * Stand-in for the Weex host's Destroyable: called when the page goes.
 */
package com.taobao.weex.common;

public interface Destroyable {
    void destroy();
}
