/*
 * Wraps the Baidu and AMap location SDKs behind one interface. Callers set a provider type,
 * location mode, scan span, coordinate type and address flag, then call start. start builds that
 * provider's option object from the stored fields and starts its client with this object as the
 * listener. Each SDK callback turns the native result into a shared Location and hands it, or null
 * on failure, to the single registered ILGps listener. A Context must be set through the
 * constructor or init before start, or nothing happens. stop pauses the clients but keeps them,
 * while OnDestroy unregisters and drops them and clears the listener, type and context.
 */
package com.quarador.android.gps;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 封装百度地图和高德地图多个版本间接口
 */

public class LGpsHelper implements  BDLocationListener ,IGps , AMapLocationListener {
    /**
     * Shared instance from getInstance. It is built without a Context, so init must be called on
     * it before start can do anything.
     */
    private static LGpsHelper _instance = null;
    private Context _context = null;
    private LocationClient _baiduClient = null;          //百度地图定位
    private AMapLocationClient _gaodeClient = null;     //高德地图定位
    private ILGps _lgps = null;
    /**
     * Selects which SDK start uses. A null value, as left by OnDestroy, makes start do nothing.
     */
    private LGpsType _gpsType = LGpsType.BaiduGps;
    private String _BDCoorType = "bd09ll";  		//坐标类型（默认百度经纬度坐标bd09ll）
    /**
     * Passed unchanged to Baidu. For AMap, a value above 0 becomes the repeat interval and 0 or
     * less asks for a single fix: 5000 gives repeated updates at that interval, while 0 gives one
     * result.
     */
    private int _BDScanSpan = 0;                    //定位间隔，大于0时连续定位
    private boolean _isaddress = true; //是否需要返回地址
    /**
     * The default Network value maps to each SDK's Battery_Saving mode in the start methods.
     */
    private LocationMode _locationMode = LocationMode.Network;


    public LGpsHelper() {
    }

    public LGpsHelper(Context context) {
        _context = context;
    }

    /**
     * Lazily creates the shared helper under the class lock, so concurrent first calls get one
     * instance.
     */
    public static synchronized LGpsHelper getInstance() {
        if (_instance == null) {
            _instance = new LGpsHelper();
        }
        return _instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        this._context = context;
    }

    /**
     * Same effect as setOnILGpsListener. Only one listener is held, so a later call replaces the
     * earlier one.
     */
    public void setListener(ILGps lgps) {
        this._lgps = lgps;
    }

    @Override
    public void setOnILGpsListener(ILGps lgps) {
        this._lgps = lgps;
    }

    @Override
    public void OnDestroy() {
        // Unregisters first and stops only a running client. It then drops the reference, so the
        // next start builds a fresh client. Any exception is swallowed, so teardown never throws.
        try {
            if (_baiduClient != null) {
                _baiduClient.unRegisterLocationListener(this);
                if (_baiduClient.isStarted()) {
                    _baiduClient.stop();
                }
                _baiduClient = null;
            }
            if (_gaodeClient != null) {
                _gaodeClient.unRegisterLocationListener(this);
                if (_gaodeClient.isStarted()) {
                    _gaodeClient.stopLocation();
                }
                _gaodeClient = null;
            }
            // After this, start is a no-op until setGpsType and init are called again, because
            // both the type and the context are null.
            _gpsType = null;
            _lgps = null;
            _context = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void setGpsType(LGpsType gpstype) {
        this._gpsType = gpstype;
    }

    @Override
    @Deprecated
    public void setBDOpenGps(boolean open) {
        // Legacy switch: true selects GPS-only, false selects network-only. The combined mode can
        // only be chosen through setLocationMode.
        if (open) {
            _locationMode = LocationMode.Gps;
        } else {
            _locationMode = LocationMode.Network;
        }
    }

    public void setLocationMode(LocationMode mode){
        _locationMode = mode;
    }

    @Override
    public void setBDScanSpan(int scanSpan) {
        _BDScanSpan = scanSpan;
    }

    @Override
    public void setBDCoorType(String coorType) {
        _BDCoorType = coorType;
    }

    @Override
    public void setIsNeedAddress(boolean isaddress) {
        _isaddress = isaddress;
    }

    @Override
    public void start() {
        // Chooses only by the stored type. Settings changed after a start apply on the next start,
        // because options are built at start time.
        if (_gpsType == LGpsType.BaiduGps) {
            startBaidu();
        } else if (_gpsType == LGpsType.GaodeGps) {
            startGaode();
        }
    }

    @Override
    public void stop() {
        // Unlike OnDestroy, this keeps the clients and their listener registration, so a later
        // start reuses the same client objects.
        try {
            if (_baiduClient != null) {
                if (_baiduClient.isStarted()) {
                    _baiduClient.stop();
                }
            }
            if (_gaodeClient != null) {
                if (_gaodeClient.isStarted()) {
                    _gaodeClient.stopLocation();
                }
            }
        } catch (Exception e) {
        }
    }

    private void startBaidu() {
        try {
            // Without a Context nothing is created and no callback is ever made.
            if (null != _context) {
                // The client is created once and reused on later starts. Its options are rebuilt
                // each time from the current fields.
                if (null == _baiduClient) {
                    _baiduClient = new LocationClient(_context);
                }
                if (null != _baiduClient) {
                    LocationClientOption option = new LocationClientOption();
                    switch (_locationMode){
                        case Gps:        //仅GPS
                            option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
                            break;
                        case GpsNetwork: //GPS和网络都有
                            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                            break;
                        case Network:   //仅网络
                            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                            break;
                        default:
                            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                            break;
                    }
                    option.setIsNeedAddress(_isaddress);//返回的定位结果包含地址信息
                    option.setCoorType(_BDCoorType);// 设置坐标类型
                    // 0 requests a single fix, and values above 0 make Baidu repeat, per the
                    // field's rule.
                    option.setScanSpan(_BDScanSpan);
                    _baiduClient.setLocOption(option);
                    _baiduClient.registerLocationListener(this);
                    _baiduClient.start();// 调用此方法开始定位
                }
            }
        } catch (Exception e) {
        }
    }

    private void startGaode() {
        try {
            if (null != _context) {
                if (null == _gaodeClient) {
                    _gaodeClient = new AMapLocationClient(_context);
                }
                if (null != _gaodeClient) {
                    AMapLocationClientOption option = new AMapLocationClientOption();
                    switch (_locationMode){
                        case Gps:        //仅GPS
                            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
                            break;
                        case GpsNetwork: //GPS和网络都有
                            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                            break;
                        case Network:   //仅网络
                            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                            break;
                        default:
                            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                            break;
                    }
                    option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                    option.setOnceLocationLatest(true);
                    // Example: _BDScanSpan 3000 sets a 3000 interval, while 0 or a negative value
                    // takes the one-shot branch instead.
                    if (_BDScanSpan > 0) {
                        option.setInterval(_BDScanSpan);
                    } else {
                        option.setOnceLocation(true);
                    }
                    _gaodeClient.setLocationOption(option);// 给定位客户端对象设置定位参数
                    // AMap takes its listener through a setter, whereas the Baidu client registers
                    // it.
                    _gaodeClient.setLocationListener(this);
                    _gaodeClient.startLocation(); //启动定位
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies AMap fields into a Location tagged GaodeGps. Codes AMap does not supply are set to
     * null, and the street number is stored as the street code. Any exception while copying yields
     * null, which the listener receives as a failed fix.
     */
    private Location getGaodeLocation(AMapLocation location) {
        try {
            if (location != null) {
                Location mLocation = new Location();
                mLocation.setType(LGpsType.GaodeGps);
                mLocation.setLongitude(location.getLongitude());
                mLocation.setLatitude(location.getLatitude());
                mLocation.setAdCode(null);
                mLocation.setAddress(location.getAddress());
                mLocation.setCountry(location.getCountry());
                mLocation.setCountryCode(null);
                mLocation.setProvince(location.getProvince());
                mLocation.setProvinceCode(null);
                mLocation.setCity(location.getCity());
                mLocation.setCityCode(location.getCityCode());
                mLocation.setDistrict(location.getDistrict());
                mLocation.setDistrictCode(null);
                mLocation.setStreet(location.getStreet());
                mLocation.setStreetCode(location.getStreetNum());
                mLocation.setFloor(location.getFloor());
                mLocation.setProvider(location.getProvider());
                mLocation.setLocationType(location.getLocationType());
                mLocation.setAccuracy(location.getAccuracy());
                mLocation.setAltitude(location.getAltitude());
                mLocation.setSatelliteNumber(location.getSatellites());
                // Starts at 0, so an accuracy status outside the three cases stays 0. Good maps to
                // 1 and bad maps to -1.
                mLocation.setSatelliteStatus(0);
                int locationStatus = location.getGpsAccuracyStatus();
                switch (locationStatus) {
                    case AMapLocation.GPS_ACCURACY_GOOD:
                        mLocation.setSatelliteStatus(1);
                        break;
                    case AMapLocation.GPS_ACCURACY_BAD:
                        mLocation.setSatelliteStatus(-1);
                        break;
                    case AMapLocation.GPS_ACCURACY_UNKNOWN:
                        mLocation.setSatelliteStatus(0);
                        break;
                    default:
                        break;
                }
                mLocation.setSpeed(location.getSpeed());
                mLocation.setDirection(location.getBearing());
                // The numeric time is turned into its decimal string, while the Baidu path passes
                // the SDK's time string through as it is.
                mLocation.setTime(String.valueOf(location.getTime()));
                return mLocation;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Same mapping for a Baidu result, tagged BaiduGps. Country is a fixed string, the radius
     * becomes the accuracy, and satellite status stays 0 because no GPS-quality value is read.
     */
    private Location getBaiduLocation(BDLocation location) {
        try {
            if (location != null) {
                Location mLocation = new Location();
                mLocation.setType(LGpsType.BaiduGps);
                mLocation.setLongitude(location.getLongitude());
                mLocation.setLatitude(location.getLatitude());
                mLocation.setAdCode(null);
                mLocation.setAddress(location.getAddrStr());
                mLocation.setCountry("中国");
                mLocation.setCountryCode(null);
                mLocation.setProvince(location.getProvince());
                mLocation.setProvinceCode(null);
                mLocation.setCity(location.getCity());
                mLocation.setCityCode(location.getCityCode());
                mLocation.setDistrict(location.getDistrict());
                mLocation.setDistrictCode(null);
                mLocation.setStreet(location.getStreet());
                mLocation.setStreetCode(location.getStreetNumber());
                mLocation.setFloor(location.getFloor());
                // This default text is kept for operator code 0 and for any code outside 1 to 3.
                mLocation.setProvider("未知运营商");
                switch (location.getOperators()) {
                    case 0:
                        mLocation.setProvider("未知运营商");
                        break;
                    case 1:
                        mLocation.setProvider(" 中国移动");
                        break;
                    case 2:
                        mLocation.setProvider("中国联通");
                        break;
                    case 3:
                        mLocation.setProvider("中国电信");
                        break;
                    default:
                        break;
                }
                mLocation.setLocationType(location.getLocType());
                mLocation.setAccuracy(location.getRadius());
                mLocation.setAltitude(location.getAltitude());
                mLocation.setSatelliteNumber(location.getSatelliteNumber());
                mLocation.setSatelliteStatus(0);
                mLocation.setSpeed(location.getSpeed());
                mLocation.setDirection(location.getDirection());
                mLocation.setTime(location.getTime());
                return mLocation;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A null Baidu result produces no callback at all, whereas the AMap path reports null to
        // the listener.
        if (location != null) {
            try {
                // 定位失败或无结果时回调空值
                if(BDLocation.TypeOffLineLocationNetworkFail == location.getLocType() ||
                        BDLocation.TypeOffLineLocationFail == location.getLocType() ||
                        BDLocation.TypeCriteriaException == location.getLocType() ||
                        BDLocation.TypeNetWorkException == location.getLocType() ||
                        0 == location.getLocType() ||
                        BDLocation.TypeServerError == location.getLocType()){
                    // The listed error types and type 0 are reported as null, so listeners must
                    // treat null as a failure. Every other type is converted to a Location.
                    if(this._lgps!=null) {
                        this._lgps.OnLGpsFinish(null);
                    }
                }else{
                    if(this._lgps!=null) {
                        this._lgps.OnLGpsFinish(getBaiduLocation(location));
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // No AMap error code is read here. A non-null result is always converted, and a null one
        // is passed on as null.
        try {
            if (location != null) {
                if(this._lgps!=null) {
                    this._lgps.OnLGpsFinish(getGaodeLocation(location));
                }
            }else {
                if(this._lgps!=null) {
                    this._lgps.OnLGpsFinish(null);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Provider-neutral accuracy setting that startBaidu and startGaode translate into each SDK's
     * own mode.
     */
    public enum LocationMode{
        GpsNetwork, //GPS和网络
        Gps,        //GPS
        Network     //网络
    }

}
