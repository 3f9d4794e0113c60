/*
 * Callback that receives each finished location fix as a Location.
 */
package com.quarador.android.gps;

public interface ILGps {
    void OnLGpsFinish(Location location);
}
