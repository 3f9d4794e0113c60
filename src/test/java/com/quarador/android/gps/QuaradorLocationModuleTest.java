/*
 * Runs QuaradorLocationModule inside a QuaradorWeexFatherActivity's weex instance under
 * Robolectric, with Geocoder shadowed so lookups return a prepared list. deviceFix places a last
 * known network fix and one address in the shadows; call invokes a module method through
 * WXSDKEngine with a callback that stores its Location argument in _result, then idles the main
 * looper so posted work completes. Tests grant permissions through the shadow application, or
 * answer the permission request, before calling.
 */
package com.quarador.android.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.bridge.JSCallback;
import com.weex.app.QuaradorWeexFatherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QuaradorLocationModuleTest.GeocoderShadow.class)
public class QuaradorLocationModuleTest
{
    /**
     * Replaces getFromLocation on every Geocoder: whatever the coordinates, it returns the static
     * list, which is null until deviceFix sets it.
     */
    @Implements(Geocoder.class)
    public static class GeocoderShadow
    {
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
        {
            return addresses;
        }
    }

    private QuaradorWeexFatherActivity _activity;
    /**
     * Null until the callback runs, so asserting null shows no callback came.
     */
    private Location _result;
    private final JSCallback _callback = new JSCallback()
    {
        @Override
        public void invoke(Object data)
        {
            _result = (Location) data;
        }
    };

    @Before
    public void setUp()
    {
        _activity = Robolectric.buildActivity(QuaradorWeexFatherActivity.class).setup().get();
    }

    private void deviceFix()
    {
        // A network provider fix at 31.2304, 121.4737 stamped with the current time, so it is
        // recent when the module reads it.
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setLocality("上海市");
        address.setSubLocality("黄浦区");
        GeocoderShadow.addresses = Collections.singletonList(address);
    }

    private void call(String method) throws Exception
    {
        // The module is reached by its registered name on the activity's weex instance; the same
        // callback is reused by every call.
        WXSDKEngine.callModuleMethod(_activity.getWXSDKInstance(), "QuaradorLocationModule", method, _callback);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startLocationReturnsConvertedFixWithAddress() throws Exception
    {
        // Coarse permission is enough for startLocation, which must return the fix with the
        // shadow's city and district.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        deviceFix();
        call("startLocation");
        assertEquals(31.2304, _result.getLatitude(), 1e-5);
        assertEquals(121.4737, _result.getLongitude(), 1e-5);
        assertEquals("上海市", _result.getCity());
        assertEquals("黄浦区", _result.getDistrict());

        // With fine permission also granted, startLocation1 must return the fix moved by about
        // +0.006 latitude and +0.0065 longitude, checked within 1e-3.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call("startLocation1");
        assertEquals(31.2304 + 0.006, _result.getLatitude(), 1e-3);
        assertEquals(121.4737 + 0.0065, _result.getLongitude(), 1e-3);
    }

    @Test
    public void refusedPermissionShowsTipAndNoFixGivesNoCallback() throws Exception
    {
        deviceFix();
        call("startLocation");
        // Answers request code 1001 with the permission denied; the module must show its tip toast
        // and never call back.
        _activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请打开定位权限", ShadowToast.getTextOfLatestToast());
        assertNull(_result);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With permission but no last known fix, startLocation must not call back.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        call("startLocation");
        assertNull(_result);
    }
}
