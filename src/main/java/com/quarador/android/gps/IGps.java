/*
 * Contract for a location source: pick a provider type and options, register an ILGps callback,
 * then start and stop.
 */
package com.quarador.android.gps;

public interface IGps {
    void setOnILGpsListener(ILGps lgps);

    void OnDestroy();

    void setGpsType(LGpsType gpstype);

    void setBDOpenGps(boolean open);

    void setBDScanSpan(int scanSpan);

    void setBDCoorType(String coorType);

    void setIsNeedAddress(boolean isaddress);

    void start();

    void stop();
}
