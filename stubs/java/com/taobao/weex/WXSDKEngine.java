// Stand-in for the Weex SDK's WXSDKEngine. The engine that renders pages is not available here: this keeps
// the module registry and lets a host call a registered module's @JSMethod by name, as a page would.
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> sModules = new HashMap<>();
    private static Application sApplication;

    /**
     * Only records the application: unlike Weex's initialize, no JS framework or rendering bridge
     * is started, so isInitialized is true as soon as this returns.
     */
    public static void initialize(Application application) {
        sApplication = application;
    }

    public static boolean isInitialized() {
        return sApplication != null;
    }

    public static void registerModule(String name, Class<? extends WXModule> clazz) throws WXException {
        if (name == null || clazz == null) {
            throw new WXException("module name and class are required");
        }
        sModules.put(name, clazz);
    }

    public static Class<? extends WXModule> getModule(String name) {
        return sModules.get(name);
    }

    public static Object callModuleMethod(WXSDKInstance instance, String module, String method, Object... args) throws Exception {
        Class<? extends WXModule> clazz = sModules.get(module);
        if (clazz == null) {
            throw new WXException("module not registered: " + module);
        }
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JSMethod.class)) {
                WXModule target = clazz.newInstance();
                target.mWXSDKInstance = instance;
                return m.invoke(target, args);
            }
        }
        throw new WXException("no method " + method + " in " + module);
    }
}
