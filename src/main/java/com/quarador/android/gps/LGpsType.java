/*
 * Names the location provider a Location or IGps source uses.
 */
package com.quarador.android.gps;

public enum LGpsType {
    BaiduGps,
    GaodeGps
}
