// Stand-in for the AMap location SDK's client: the fix comes from Android's LocationManager and the address
// from android.location.Geocoder. No fix reports null.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private AMapLocationListener mListener;
    private boolean mStarted;

    private final Runnable mLocate = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            if (mListener != null) {
                mListener.onLocationChanged(locate());
            }
            if (!mOption.onceLocation) {
                mHandler.postDelayed(this, mOption.interval);
            }
        }
    };

    public AMapLocationClient(Context context) {
        mContext = context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void startLocation() {
        mStarted = true;
        mHandler.post(mLocate);
    }

    public void stopLocation() {
        mStarted = false;
        mHandler.removeCallbacks(mLocate);
    }

    private AMapLocation locate() {
        Location fix = null;
        try {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            String provider = mOption.mode == AMapLocationClientOption.AMapLocationMode.Battery_Saving
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            // Only the last known fix is read; the AMap SDK takes its own fix.
            fix = lm.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            fix = null;
        }
        if (fix == null) {
            // No fix gives listeners null; the AMap SDK reports failures as a location carrying an
            // error code.
            return null;
        }
        AMapLocation result = new AMapLocation(fix);
        result.locationType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? 1 : 5;
        try {
            List<Address> list = new Geocoder(mContext, Locale.CHINA).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (list != null && !list.isEmpty()) {
                Address a = list.get(0);
                result.address = a.getAddressLine(0);
                result.country = a.getCountryName();
                result.province = a.getAdminArea();
                result.city = a.getLocality();
                result.district = a.getSubLocality();
                result.street = a.getThoroughfare();
                result.streetNum = a.getSubThoroughfare();
                result.cityCode = a.getPostalCode();
            }
        } catch (Exception e) {
            result.address = null;
        }
        return result;
    }
}
