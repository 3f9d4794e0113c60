// Stand-in for aSmack's SmackAndroid (only in aSmack builds, not on Maven Central): the members CoreService calls.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
    private static SmackAndroid sInstance;

    /**
     * Keeps one shared instance; unlike aSmack, it registers no connectivity receiver and sets no
     * DNS resolver.
     */
    public static synchronized SmackAndroid init(Context ctx) {
        if (sInstance == null) {
            sInstance = new SmackAndroid();
        }
        return sInstance;
    }

    public synchronized void onDestroy() {
        sInstance = null;
    }
}
