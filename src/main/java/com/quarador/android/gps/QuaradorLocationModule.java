/*
 * Exposes location lookup to Weex scripts. Each method asks the hosting activity for a location
 * permission and, once granted, runs a fresh LGpsHelper in combined GPS and network mode, passing
 * non-null results to the script's callback. startLocation first converts the coordinates with
 * map_bd2tx; startLocation1 returns them as received.
 */
package com.quarador.android.gps;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.weex.app.QuaradorWeexFatherActivity;
import com.weex.app.OnWeexRequestPremessionResultListener;

public class QuaradorLocationModule extends WXModule {
    /**
     * Scale factor used inside the sine and cosine correction terms of map_bd2tx.
     */
    private static double x_pi = 52.35987755982988;
    /**
     * Works only inside a QuaradorWeexFatherActivity, and only the allow path starts locating;
     * otherwise the callback is never invoked. Each call uses a new helper with the default Baidu
     * provider and bd09ll coordinates, which are converted here to GCJ-02. A null fix produces no
     * callback.
     */
    @JSMethod(uiThread = true)
    public void startLocation(final JSCallback callback) {
        if(mWXSDKInstance.getContext()!=null && mWXSDKInstance.getContext() instanceof QuaradorWeexFatherActivity) {
            QuaradorWeexFatherActivity mQuaradorWeexFatherActivity = (QuaradorWeexFatherActivity)mWXSDKInstance.getContext();
            if(mQuaradorWeexFatherActivity!=null) {
                mQuaradorWeexFatherActivity.requestPermission(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},"请打开定位权限",new OnWeexRequestPremessionResultListener() {
                    @Override
                    public void onAllowPremession() {
                        LGpsHelper gpsHelper = new LGpsHelper(mWXSDKInstance.getContext());
                        gpsHelper.setLocationMode(LGpsHelper.LocationMode.GpsNetwork);
                        gpsHelper.setListener(new ILGps() {
                            @Override
                            public void OnLGpsFinish(Location location) {
                                if (location != null) {
                                    // Arguments go in as latitude then longitude, and the array
                                    // comes back as [lat, lon], so index 1 is written to
                                    // longitude.
                                    double[] txLngLat =  map_bd2tx(location.getLatitude(), location.getLongitude());
                                    if(txLngLat!=null){
                                        location.setLongitude(txLngLat[1]);
                                        location.setLatitude(txLngLat[0]);
                                    }
                                    if (callback != null) {
                                        callback.invoke(location);
                                    }
                                }
                            }
                        });
                        gpsHelper.start();
                    }
                });
            }
        }
    }

    /**
     * Same flow as startLocation, but it asks for fine location and returns coordinates
     * unconverted, in the helper's default bd09ll type.
     */
    @JSMethod(uiThread = true)
    public void startLocation1(final JSCallback callback) {
        if(mWXSDKInstance.getContext()!=null && mWXSDKInstance.getContext() instanceof QuaradorWeexFatherActivity) {
            QuaradorWeexFatherActivity mQuaradorWeexFatherActivity = (QuaradorWeexFatherActivity)mWXSDKInstance.getContext();
            if(mQuaradorWeexFatherActivity!=null) {
                mQuaradorWeexFatherActivity.requestPermission(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},"请打开定位权限",new OnWeexRequestPremessionResultListener() {
                    @Override
                    public void onAllowPremession() {
                        LGpsHelper gpsHelper = new LGpsHelper(mWXSDKInstance.getContext());
                        gpsHelper.setLocationMode(LGpsHelper.LocationMode.GpsNetwork);
                        gpsHelper.setListener(new ILGps() {
                            @Override
                            public void OnLGpsFinish(Location location) {
                                if (location != null) {
                                    if (callback != null) {
                                        callback.invoke(location);
                                    }
                                }
                            }
                        });
                        gpsHelper.start();
                    }
                });
            }
        }
    }


    /**
     * 百度坐标系 (BD-09) 与 火星坐标系 (GCJ-02)的转换
     * 即 百度 转 谷歌、高德
     *
     * @return 数组，[0]为纬度，[1]为经度
     */
    public double[] map_bd2tx (double bd_lat, double bd_lon)
    {
        // Example: lat 0.006 and lon 0.0065 give x = y = 0, so z = 0 and theta = -0.000003, and
        // the output is lat 0, lon 0.
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        // Position-dependent sine and cosine terms slightly shrink the radius and rotate the angle
        // before converting back to rectangular form.
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        double gg_lon = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        double[] res = new double[2];
        res[0] = gg_lat;
        res[1] = gg_lon;
        return res;
    }
}
