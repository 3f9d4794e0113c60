/*
 * A single callback that hands a cookie ID string to its listener.
 */
package com.quarador.mobile.loaddata.newloaddata;

public interface OnCookIDListener {
    void onCookID(String cookID);
}
