/*
 * Stand-in for the uni-app / Weex host (not served by any registry): only the members the plug-in
 * uses. The host example in stubs/host plays the host's part.
 */
package com.taobao.weex;

import com.taobao.weex.common.Destroyable;
import com.taobao.weex.common.WXModule;

public class WXSDKEngine {

    /** A module the host destroys with its page. */
    public static abstract class DestroyableModule extends WXModule implements Destroyable {
    }
}
