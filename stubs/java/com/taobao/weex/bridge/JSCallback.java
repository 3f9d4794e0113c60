// Stand-in for the Weex SDK's JSCallback: the answer a module hands back to the calling page.
package com.taobao.weex.bridge;

/**
 * Only invoke is declared, not Weex's invokeAndKeepAlive.
 */
public interface JSCallback {
    void invoke(Object data);
}
