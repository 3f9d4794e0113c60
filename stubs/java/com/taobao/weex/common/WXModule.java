// Stand-in for the Weex SDK's WXModule: a module knows the page instance that calls it.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Only the instance field; Weex's activity lifecycle hooks are absent.
 */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
