/*
 * Fixed lookup from string keys to built-in UI text.
 */
package com.sk.weichat.db;

import java.util.HashMap;
import java.util.Map;

public class InternationalizationHelper {
    private static final Map<String, String> STRINGS = new HashMap<>();

    static {
        STRINGS.put("JXMyFileVC_SelFile", "选择文件");
        STRINGS.put("SELECTED", "已选");
        STRINGS.put("JX_Confirm", "确定");
        STRINGS.put("JXAlert_NotHaveFile", "文件不存在");
    }

    public static String getString(String key) {
        String value = STRINGS.get(key);
        // Unknown keys come back unchanged, e.g. getString("Other") returns "Other", so a missing
        // entry shows the key instead of null.
        return value == null ? key : value;
    }
}
