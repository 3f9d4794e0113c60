/*
 * Sends POST requests to "<ip>/<serviceName>/query" endpoints and hands the reply, deserialized
 * into an EntityBean, to an OnRequestCompleteListener on the handler's thread. The public
 * callService variants all lead into callServiceWithFile2. It flattens the request bean into form
 * or multipart fields, adds string headers, and builds an OkHttp client, optionally trusting a
 * certificate bundled as an asset. It then reads a status field from the reply: logout codes
 * trigger a broadcast, session-timeout codes trigger a re-login through getCookIdService2 under a
 * shared retry counter, and any other code counts as success. A parallel path (callServiceWithFile
 * with getCookIdService) does the same through HttpRunnable tasks on ThreadPool, which
 * cancelRequest removes by key. Every outcome calls onError or onSuccess, and most also call
 * onFinished.
 */
package com.quarador.mobile.loaddata.newloaddata;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quarador.LEAP.Base.IO.JSONSerializer;
import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.LEAP.Base.Objects.ResultSetMetaData;
import com.quarador.mobile.loaddata.ObserverCallBack;
import com.quarador.mobile.loaddata.cookie.CookiesManager;
import com.quarador.mobile.util.IntenetUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpResponse;

/**
 * Most configuration lives in inherited fields that this class reads but does not set: handler,
 * cerName, restateKey, loginOutArray, sessionTimeOutArray, loginInfoBean, loginAgainClassFullPath,
 * httpRunnableHashMap and the timeouts. The only fields written here are context, cookiesManager,
 * count and cookID. count and cookID are shared by every request that goes through the singleton.
 */
public class LoadDataManager4 extends LoadDataManagerFather {

    /**
     * Holds one shared instance. Whichever getInstance overload runs first creates it, and later
     * calls to either overload return it unchanged. So a Context passed after a no-argument
     * creation is ignored.
     */
    private static LoadDataManager4 loadDataManager4;

    /**
     * Passes the application context rather than the caller's, so the long-lived singleton does
     * not hold on to an Activity or Service context.
     */
    public static LoadDataManager4 getInstance(Context context) {
        if (loadDataManager4 == null) {
            synchronized (LoadDataManager4.class) {
                loadDataManager4 = new LoadDataManager4(context.getApplicationContext());
            }
        }
        return loadDataManager4;
    }

    /**
     * An instance made this way has no context. The connectivity check, toasts and broadcasts are
     * then skipped by their context null checks.
     */
    public static LoadDataManager4 getInstance() {
        if (loadDataManager4 == null) {
            synchronized (LoadDataManager4.class) {
                loadDataManager4 = new LoadDataManager4();
            }
        }
        return loadDataManager4;
    }


    /**
     * Creates the cookie manager with a null context. The Context constructor leaves
     * cookiesManager to the superclass, and getCookieString creates one lazily if it is still
     * null.
     */
    public LoadDataManager4() {
        cookiesManager = new CookiesManager(null);
    }

    public LoadDataManager4(Context context) {
        super(context);
        // This context is what the connectivity check, the certificate asset lookup, the toasts
        // and the broadcasts all use.
        this.context = context;
    }

    /**
     * 请求接口
     *
     * @param key
     * @param ip
     * @param serviceName
     * @param tempEntityBean
     * @param onRequestCompleteListener
     */
    @Override
    public void callService(String key, String ip, String serviceName, EntityBean tempEntityBean, OnRequestCompleteListener onRequestCompleteListener) {
        // requestType 1 selects a URL-encoded form body, with no file and no extra headers.
        // loadCache is not read by callServiceWithFile2 itself; it is only carried into the
        // re-login handler's loginFinish call.
        callServiceWithFile2(1, key, ip, serviceName, tempEntityBean, false, null, null, null, null, null, onRequestCompleteListener);
    }

    @Override
    public void callService2(String key, String ip, String serviceName, EntityBean tempEntityBean, boolean loadCache, OnRequestCompleteListener onRequestCompleteListener) {
        // Same form request as callService, except that loadCache is forwarded, which matters only
        // on the re-login path.
        callServiceWithFile2(1, key, ip, serviceName, tempEntityBean, loadCache, null, null, null, null, null, onRequestCompleteListener);
    }

    /**
     * 带文件的请求接口
     *
     * @param key
     * @param ip
     * @param serviceName
     * @param tempEntityBean
     * @param loadCache
     * @param pictureKey
     * @param localPath
     * @param onRequestCompleteListener
     */
    @Override
    public void callService3(String key, String ip, String serviceName, EntityBean tempEntityBean, boolean loadCache, String pictureKey, File localPath, String mediaType, OnuploadFileLishtener onuploadFileLishtener, OnRequestCompleteListener onRequestCompleteListener) {
        // requestType 2 switches to a multipart body with the file attached under pictureKey. If
        // localPath is null or does not exist, the listener gets Failure and nothing is sent.
        callServiceWithFile2(2, key, ip, serviceName, tempEntityBean, loadCache, pictureKey, localPath, mediaType, null, onuploadFileLishtener, onRequestCompleteListener);
    }

    @Override
    public void callService4(String key, String ip, String serviceName, EntityBean tempEntityBean, boolean loadCache, Map headMap, OnRequestCompleteListener onRequestCompleteListener) {
        // Form request with extra headers. Only entries whose value is a String become headers;
        // keys must be Strings because they are cast.
        callServiceWithFile2(1, key, ip, serviceName, tempEntityBean, loadCache, null, null, null, headMap, null, onRequestCompleteListener);
    }

    /**
     * 带文件的请求并动态设置头参数
     *
     * @param key
     * @param ip
     * @param serviceName
     * @param tempEntityBean
     * @param headMap
     * @param pictureKey
     * @param localPath
     * @param onRequestCompleteListener
     */
    public void callService5(String key, String ip, String serviceName, EntityBean tempEntityBean, boolean loadCache, Map headMap, String pictureKey, File localPath, String mediaType, OnuploadFileLishtener onuploadFileLishtener, OnRequestCompleteListener onRequestCompleteListener) {
        // Multipart upload that also carries the given headers. It combines the behaviour of
        // callService3 and callService4.
        callServiceWithFile2(2, key, ip, serviceName, tempEntityBean, loadCache, pictureKey, localPath, mediaType, headMap, onuploadFileLishtener, onRequestCompleteListener);
    }

    /**********************************************OkHTTP方式提交数据*****************************************************/
    /**
     * 文件上传方式二：
     * 1、强大的FormBody.Builder，创建一个RequstBody；
     * 2、创建Request；
     * 3、FormBody を RequestBody に変換して進捗状況(loading)をリスニング;
     * 4、 Call 回调を実行
     */
    private void callServiceWithFile2(int requestType, final String key, final String ip, final String serviceName, EntityBean tempEntityBean, final boolean loadCache, final String pictureKey, final File localPath, final String mediaType, final Map headMap, final OnuploadFileLishtener onuploadFileLishtener, final OnRequestCompleteListener onRequestCompleteListener) {

        // Connectivity gate. When a context exists and IntenetUtil reports state 0, the listener
        // gets NoNetWorks and then onFinished synchronously on the caller's thread, and a short
        // toast appears if showNetNotice is set. With a null context the check is skipped and the
        // request is attempted.
        if (context != null) {
            if (IntenetUtil.getNetworkState(context) == 0) {
                //ネットワークの接続がないことを示すメッセージを表示する
                if (onRequestCompleteListener != null) {
                    onRequestCompleteListener.onError(key, serviceName, ResultType.NoNetWorks);
                    onRequestCompleteListener.onFinished(key, serviceName);
                }
                if (showNetNotice) {
                    Toast.makeText(context, "没有网络连接", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        MultipartBody.Builder multipartBody = null;
        FormBody.Builder formBody = null;
        // requestType selects the body builder: 1 or 3 gives a form body, 2 or 4 a multipart body.
        // Any other value leaves both builders null, so no fields are added and the request falls
        // into the Failure branch below.
        if (requestType == 1 || requestType == 3) {
            formBody = new FormBody.Builder();
        } else if (requestType == 2 || requestType == 4) {
            multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        }

        if (tempEntityBean != null) {
            // Each column named in the bean's metadata becomes one field. Strings pass through,
            // numbers and Booleans go through String.valueOf, and any other object is
            // JSON-serialized. For example, age=5 becomes "age"="5", and a nested bean becomes its
            // JSON text.
            ResultSetMetaData[] resultSetMetaDatas = tempEntityBean.toResultSet().getMetaData();
            if (resultSetMetaDatas != null) {
                for (int i = 0; i < resultSetMetaDatas.length; i++) {
                    String dataName = resultSetMetaDatas[i].getName();
                    Object dataValues = tempEntityBean.get(dataName);
                    String tempvalue = null;
                    if (dataValues != null) {
                        if (dataValues instanceof String) {
                            tempvalue = dataValues.toString();
                        } else if (dataValues instanceof Integer) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof Long) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof Number) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof Boolean) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof BigDecimal) {
                            tempvalue = String.valueOf(dataValues);
                        } else {
                            tempvalue = JSONSerializer.getInstance().Serialize(dataValues);
                        }
                    }
                    // Null values become empty fields, so the name is still sent. For example,
                    // note=null is posted as "note"="".
                    if (tempvalue == null)
                        tempvalue = "";

                    if (requestType == 1 || requestType == 3) {
                        formBody.add(dataName, tempvalue);
                    } else if (requestType == 2 || requestType == 4) {
                        multipartBody.addFormDataPart(dataName, tempvalue);
                    }
                }
            }

        }

        //add head params

        Headers.Builder headBuilder = new Headers.Builder();
        // Copies the caller's header map. Values that are null or not Strings are skipped rather
        // than stringified; for example, {"token":"abc","n":5} sends only token. Add on the
        // builder keeps duplicate names rather than replacing them.
        if (headMap != null && headMap.size() > 0) {
            Set set = headMap.keySet();
            if (set != null) {
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    String dataName = (String) iterator.next();
                    Object dataValues = headMap.get(dataName);
                    String tempvalue = null;
                    if (dataValues != null) {
                        if (dataValues instanceof String) {
                            tempvalue = dataValues.toString();
                        }
                    }
                    if (tempvalue == null) {
                        continue;
                    }
                    headBuilder.add(dataName, tempvalue);
                }
            }
        }


        Request request = null;
        if (requestType == 1 || requestType == 3) {
            request = new Request.Builder()
                    .url(ip + "/" + serviceName + "/query")
                    .headers(headBuilder.build())
                    .post(formBody.build())
                    .build();
        } else if ((requestType == 2 || requestType == 4) && localPath != null && localPath.exists()) {

            //  创建MultipartBody.Part
            multipartBody.addFormDataPart(pictureKey, localPath.getName(), RequestBody.create(MediaType.parse(mediaType), localPath));
            // The file part uses pictureKey as the field name, the file's own name as the
            // filename, and MediaType.parse(mediaType) as its type. The QuaradorRequestBody
            // wrapper reports progress through loading, which forwards current and total to
            // onUpload and ignores done.
            request = new Request.Builder()
                    .url(ip + "/" + serviceName + "/query")
                    .headers(headBuilder.build())
                    .post(new QuaradorRequestBody(multipartBody.build()) {
                        @Override
                        public void loading(long current, long total, boolean done) {
                            //上传进度
                            if (onuploadFileLishtener != null) {
                                onuploadFileLishtener.onUpload(current, total);
                            }
                        }
                    })
                    .build();
        } else {
            // Reached for an upload type without an existing file, or for an unknown requestType.
            // The listener is told Failure and no network call is made.
            if (onRequestCompleteListener != null) {
                onRequestCompleteListener.onError(key, serviceName, ResultType.Failure);
                onRequestCompleteListener.onFinished(key, serviceName);
            }
            return;
        }
        OkHttpClient client = null;
        // When cerName is set, the named asset is opened and turned into a trust manager for a TLS
        // context, so connections validate against that certificate. Any exception while loading
        // it is reported as NoNetWorks.
        if (cerName != null && !cerName.isEmpty()) {
            try {
                InputStream certificate = context.getAssets().open(cerName);
                X509TrustManager trustManager = trustManagerForCertificates(certificate);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());

                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // A new client is built for every request, with 30-second connect and write
                // timeouts and the shared cookiesManager as cookie jar. Cookies set by one reply
                // are therefore sent on later calls and on the re-login replay.
                client = new OkHttpClient.Builder()
                        .sslSocketFactory(sslSocketFactory)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .cookieJar(cookiesManager)
                        .build();
            } catch (Exception e) {
                e.printStackTrace();
                onRequestCompleteListener.onError(key, serviceName, ResultType.NoNetWorks);
                onRequestCompleteListener.onFinished(key, serviceName);
                return;
            }
        } else {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .cookieJar(cookiesManager)
                    .build();
        }
        // enqueue returns immediately, and OkHttp invokes the callback on a worker thread. Every
        // listener call is therefore posted through handler; when handler is null, this call's
        // outcome never reaches the listener.
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onRequestCompleteListener != null) {
                                // onError receives a null key here, while onFinished still gets
                                // the caller's key, so listeners should match on the key in
                                // onFinished.
                                onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                                onRequestCompleteListener.onFinished(key, serviceName);
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status code is not consulted. Any body that deserializes into an
                // EntityBean is processed, and reading and parsing happen on the worker thread
                // before the result is posted.
                String responseText = response.body().string();
                final EntityBean resultBean = (EntityBean) JSONSerializer.getInstance().DeSerialize(responseText, EntityBean.class);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (resultBean == null) {
                                if (onRequestCompleteListener != null) {
                                    onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                                    onRequestCompleteListener.onFinished(key, serviceName);
                                }
                            } else {
                                // restateKey names the status field in the reply. A missing or
                                // empty code is treated as failure by the else branch further
                                // down, even if the rest of the reply is well formed.
                                String restateCode = resultBean.getString(restateKey);
                                if (restateCode != null && !restateCode.isEmpty()) {
                                    // Logout codes are checked before session-timeout codes. On a
                                    // match, a logout broadcast carrying the package name is sent
                                    // so receivers can filter by app, and then the listener gets
                                    // Failure and onFinished.
                                    if (loginOutArray != null && loginOutArray.length > 0) {
                                        int len = loginOutArray.length;
                                        for (int k = 0; k < len; k++) {
                                            if (restateCode.equals(loginOutArray[k])) {
                                                //注销等退出,向Activity传递重新登录广播
                                                Intent mIntent = new Intent("com.quarador.loginout");
                                                mIntent.putExtra("data", android.R.attr.data);
                                                if (context != null) {
                                                    mIntent.putExtra("packageName", context.getPackageName());
                                                    context.sendBroadcast(mIntent);
                                                }
                                                if (onRequestCompleteListener != null) {
                                                    onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                                                }

                                                if (onRequestCompleteListener != null) {
                                                    onRequestCompleteListener.onFinished(key, serviceName);
                                                }
                                                return;
                                            }
                                        }
                                    }
                                    // count is shared across all requests of this singleton. Each
                                    // timeout code increments it: at 1 to 3 a re-login starts, and
                                    // when it reaches 4 a cookie-login broadcast is sent, count
                                    // resets to 0 and the call fails. Any other reply resets
                                    // count, so timeout, timeout, success leaves it at 0.
                                    if (sessionTimeOutArray != null && sessionTimeOutArray.length > 0) {
                                        int len = sessionTimeOutArray.length;
                                        for (int k = 0; k < len; k++) {
                                            if (restateCode.equals(sessionTimeOutArray[k])) {
                                                //临时进行session超时验证,并不能表示一切
                                                count++;
                                                if (count > 3) {
                                                    //超过三次登录不上
                                                    Intent mIntent = new Intent("com.quarador.loginForCookId");
                                                    mIntent.putExtra("data", "");
                                                    if (context != null) {
                                                        mIntent.putExtra("packageName", context.getPackageName());
                                                        context.sendBroadcast(mIntent);
                                                    }
                                                    count = 0;
                                                    if (onRequestCompleteListener != null) {
                                                        onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                                                    }

                                                    if (onRequestCompleteListener != null) {
                                                        onRequestCompleteListener.onFinished(key, serviceName);
                                                    }
                                                    return;
                                                }
                                                // All original arguments are handed over so the
                                                // re-login handler can replay the request. Returning
                                                // here leaves the listener calls to that path, which
                                                // prevents a duplicate onFinished.
                                                getCookIdService2(requestType, key, ip, serviceName, tempEntityBean, loadCache, pictureKey, localPath, mediaType, headMap, onuploadFileLishtener, onRequestCompleteListener);
                                                return;


                                            }
                                        }
                                    }

                                    // A non-empty code that is in neither list means success, and
                                    // the retry counter starts over.
                                    count = 0;
                                    if (onRequestCompleteListener != null) {
                                        onRequestCompleteListener.onSuccess(key, serviceName, resultBean);
                                        onRequestCompleteListener.onFinished(key, serviceName);
                                    }
                                } else {
                                    count = 0;
                                    if (onRequestCompleteListener != null) {
                                        onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                                    }
                                    if (onRequestCompleteListener != null) {
                                        onRequestCompleteListener.onFinished(key, serviceName);
                                    }
                                }
                            }
                        }
                    });
                }


            }
        });
    }

    /**
     * 获取CookID
     *
     * @param serviceName
     * @param tempEntityBean
     * @param onRequestCompleteListener
     */
    private void getCookIdService2(int requestType, final String key, final String ip, final String serviceName, EntityBean tempEntityBean, final boolean loadCache, final String pictureKey, final File localPath, final String mediaType, final Map headMap, final OnuploadFileLishtener onuploadFileLishtener, final OnRequestCompleteListener onRequestCompleteListener) {
        // Re-login needs loginInfoBean. Without it, the timed-out request simply fails.
        if (loginInfoBean == null) {
            if (onRequestCompleteListener != null) {
                onRequestCompleteListener.onError(key, serviceName, ResultType.Failure);
                onRequestCompleteListener.onFinished(key, serviceName);
            }
            return;
        }

        // The login request is always a form post, whatever body type the original request used.
        FormBody.Builder formBody = new FormBody.Builder();

        // loginInfoBean holds the login request under fixed keys: the sub-bean "paramBeanKeyName"
        // supplies the form fields, and "ipKeyName" with "serviceNameKeyName" build the URL. A
        // missing sub-bean sends an empty form.
        EntityBean tempChildBean = loginInfoBean.getBean("paramBeanKeyName");

        ResultSetMetaData[] resultSetMetaDatas = null;
        if (tempChildBean != null) {
            resultSetMetaDatas = tempChildBean.toResultSet().getMetaData();
        }
        if (resultSetMetaDatas != null) {
            for (int i = 0; i < resultSetMetaDatas.length; i++) {
                String dataName = resultSetMetaDatas[i].getName();
                Object dataValues = tempChildBean.get(dataName);
                String tempvalue = null;
                if (dataValues != null) {
                    if (dataValues instanceof String) {
                        tempvalue = dataValues.toString();
                    } else if (dataValues instanceof Integer) {
                        tempvalue = String.valueOf(dataValues);
                    } else if (dataValues instanceof Long) {
                        tempvalue = String.valueOf(dataValues);
                    } else if (dataValues instanceof Number) {
                        tempvalue = String.valueOf(dataValues);
                    } else if (dataValues instanceof Boolean) {
                        tempvalue = String.valueOf(dataValues);
                    } else if (dataValues instanceof BigDecimal) {
                        tempvalue = String.valueOf(dataValues);
                    } else {
                        tempvalue = JSONSerializer.getInstance().Serialize(dataValues);
                    }
                }
                if (tempvalue == null) {
                    tempvalue = "";
                }
                formBody.add(dataName, tempvalue);
            }
        }

        //add head params

        Headers.Builder headBuilder = new Headers.Builder();
        // The original request's headers are reused unchanged for the login call, with the same
        // rule that only String values are sent.
        if (headMap != null && headMap.size() > 0) {
            Set set = headMap.keySet();
            if (set != null) {
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    String dataName = (String) iterator.next();
                    Object dataValues = headMap.get(dataName);
                    String tempvalue = null;
                    if (dataValues != null) {
                        if (dataValues instanceof String) {
                            tempvalue = dataValues.toString();
                        }
                    }
                    if (tempvalue == null) {
                        continue;
                    }
                    headBuilder.add(dataName, tempvalue);
                }
            }
        }

        Request request = new Request.Builder()
                .url(loginInfoBean.getString("ipKeyName") + "/" + loginInfoBean.getString("serviceNameKeyName") + "/query")
                .headers(headBuilder.build())
                .post(formBody.build())
                .build();

        // Uses the same cookie jar as the original request, so a session cookie issued by the
        // login reply is sent when the request is replayed.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder().cookieJar(cookiesManager);
        OkHttpClient okHttpClient = null;
        // The certificate handling matches callServiceWithFile2, including reporting a certificate
        // load failure as NoNetWorks.
        if (cerName != null && !cerName.isEmpty()) {
            try {
                InputStream certificate = context.getAssets().open(cerName);
                X509TrustManager trustManager = trustManagerForCertificates(certificate);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                okHttpClient = okHttpClientBuilder
                        .sslSocketFactory(sslSocketFactory)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();
            } catch (Exception e) {
                e.printStackTrace();
                onRequestCompleteListener.onError(key, serviceName, ResultType.NoNetWorks);
                onRequestCompleteListener.onFinished(key, serviceName);
                return;
            }
        } else {
            okHttpClient = okHttpClientBuilder
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure during re-login is handled as a forced logout: a logout
                // broadcast is sent, then Failure and onFinished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //注销等退出,向Activity传递重新登录广播
                            Intent mIntent = new Intent("com.quarador.loginout");
                            mIntent.putExtra("data", android.R.attr.data);
                            if (context != null) {
                                mIntent.putExtra("packageName", context.getPackageName());
                                context.sendBroadcast(mIntent);
                            }
                            if (onRequestCompleteListener != null) {
                                onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                            }

                            if (onRequestCompleteListener != null) {
                                onRequestCompleteListener.onFinished(key, serviceName);
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();

                final EntityBean resultBean = (EntityBean) JSONSerializer.getInstance().DeSerialize(responseText, EntityBean.class);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The login reply's status field is not inspected here. If the reply
                            // parsed and a handler class name is configured, that class is loaded
                            // by name and built with its public no-argument constructor. Its
                            // loginFinish receives the reply plus every original argument and
                            // takes over the listener calls, including any replay of the request.
                            if (resultBean != null && loginAgainClassFullPath != null && !loginAgainClassFullPath.isEmpty()) {
                                try {
                                    Class clazz = Class.forName(loginAgainClassFullPath);
                                    if (clazz != null) {
                                        LoadDataUtil loadDataUtil = (LoadDataUtil) clazz.getConstructor().newInstance();
                                        if (loadDataUtil != null) {
                                            loadDataUtil.loginFinish(resultBean, requestType, key, ip, serviceName, tempEntityBean, loadCache, pictureKey, localPath, mediaType, headMap, onuploadFileLishtener, onRequestCompleteListener);
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    // A missing class, a missing constructor or a failed cast is
                                    // only printed. Control then falls through to the logout
                                    // broadcast below, as if no handler were configured.
                                    e.printStackTrace();
                                }
                            }
                            //注销等退出,向Activity传递重新登录广播
                            Intent mIntent = new Intent("com.quarador.loginout");
                            mIntent.putExtra("data", android.R.attr.data);
                            if (context != null) {
                                mIntent.putExtra("packageName", context.getPackageName());
                                context.sendBroadcast(mIntent);
                            }
                            // Reached when the reply did not parse, no handler class is
                            // configured, or loading it failed. The user is logged out and the
                            // original request fails.
                            if (onRequestCompleteListener != null) {
                                onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                            }

                            if (onRequestCompleteListener != null) {
                                onRequestCompleteListener.onFinished(key, serviceName);
                            }
                        }
                    });
                }


            }
        });
    }


    /**
     * 带缓存方式处理请求回调
     */
    private void callServiceWithFile(final int type, final String key, final String ip, final String serviceName, EntityBean tempBaseBean, final boolean loadCache, final String pictureKey, final File localPath, final String mediaType, final OnRequestCompleteListener onRequestCompleteListener) {
        // Same connectivity gate as callServiceWithFile2. After it, the work runs as an
        // HttpRunnable on ThreadPool rather than through OkHttp, and it uses cookID, the cache
        // settings and the separate mobile, wifi, connect and socket timeouts.
        if (context != null) {
            if (IntenetUtil.getNetworkState(context) == 0) {
                //ネットワークの接続がないことを示すメッセージを表示する
                if (onRequestCompleteListener != null) {
                    onRequestCompleteListener.onError(key, serviceName, ResultType.NoNetWorks);
                    onRequestCompleteListener.onFinished(key, serviceName);
                }
                if (showNetNotice) {
                    Toast.makeText(context, "没有网络连接", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        // Unlike the OkHttp path, null values stay null in the map instead of becoming "". The map
        // itself stays null when there is no bean or no metadata. A HashMap does not keep the
        // metadata column order.
        Map<String, String> paramNAMEContentMaps = null;
        if (tempBaseBean != null) {
            ResultSetMetaData[] resultSetMetaDatas = tempBaseBean.toResultSet().getMetaData();
            if (resultSetMetaDatas != null) {
                paramNAMEContentMaps = new HashMap<>();
                for (int i = 0; i < resultSetMetaDatas.length; i++) {
                    String dataName = resultSetMetaDatas[i].getName();
                    Object dataValues = tempBaseBean.get(dataName);
                    String tempvalue = null;
                    if (dataValues != null) {
                        if (dataValues instanceof String) {
                            tempvalue = dataValues.toString();
                        } else if (dataValues instanceof Integer) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof Long) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof Number) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof Boolean) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof BigDecimal) {
                            tempvalue = String.valueOf(dataValues);
                        } else {
                            tempvalue = JSONSerializer.getInstance().Serialize(dataValues);
                        }
                    }
                    paramNAMEContentMaps.put(dataName, tempvalue);
                }
            }
        }
        final HttpRunnableFather httpRunnable = new HttpRunnable();
        httpRunnable.setAppVersion(appVersion);
        httpRunnable.setMap(paramNAMEContentMaps);
        // This reads the inherited requestType field. The type parameter is only passed on to
        // getCookIdService on the re-login path.
        httpRunnable.setRequestType(requestType);
        httpRunnable.setUrl(ip + "/" + serviceName + "/query");
        httpRunnable.setCookID(cookID);
        httpRunnable.setLoadCache(loadCache);
        httpRunnable.setCacheDic(cacheDic);
        httpRunnable.setContext(context);
        httpRunnable.setMobileTimeOut(mobileTimeOut);
        httpRunnable.setWifiTimeOut(wifiTimeOut);
        httpRunnable.setConnectTimeOut(connectTimeOut);
        httpRunnable.setSoTimeOut(soTimeOut);
        httpRunnable.setHandler(handler);
        // The runnable reports any new cookie id through this listener. Storing it on the instance
        // means later runnables start with the updated value.
        httpRunnable.setOnCookIDListener(new OnCookIDListener() {
            @Override
            public void onCookID(String cookID) {
                LoadDataManager4.this.cookID = cookID;
            }
        });
        httpRunnable.setCallBack(new ObserverCallBack() {
            @Override
            public void back(String s, String guidKey, HttpResponse response) {

            }

            // Only the four-argument back is used. It first removes its own runnable from
            // ThreadPool, then applies the same status handling as callServiceWithFile2.
            @Override
            public void back(String s, String guidKey, HttpResponse response, Runnable runnable) {
                ThreadPool.remove(runnable);
                // A null or empty body is reported as Failure without any parsing.
                if (s == null || "".equals(s)) {
                    count = 0;
                    if (onRequestCompleteListener != null) {
                        onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                    }
                } else {
                    count = 0;
                    EntityBean resultBean = (EntityBean) JSONSerializer.getInstance().DeSerialize(s, EntityBean.class);
                    if (resultBean == null) {
                        count = 0;
                        if (onRequestCompleteListener != null) {
                            onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                        }
                    } else {
                        // The same logout and session-timeout lists are applied. The timeout
                        // counter is the same count field the OkHttp path uses, so timeouts on
                        // either path add to one total.
                        String restateCode = resultBean.getString(restateKey);
                        if (loginOutArray != null && loginOutArray.length > 0) {
                            int len = loginOutArray.length;
                            for (int k = 0; k < len; k++) {
                                if (restateCode.equals(loginOutArray[k])) {
                                    //注销等退出,向Activity传递重新登录广播
                                    Intent mIntent = new Intent("com.quarador.loginout");
                                    mIntent.putExtra("data", s);
                                    if (context != null) {
                                        mIntent.putExtra("packageName", context.getPackageName());
                                        context.sendBroadcast(mIntent);
                                    }
                                    if (onRequestCompleteListener != null) {
                                        onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                                    }

                                    if (onRequestCompleteListener != null) {
                                        onRequestCompleteListener.onFinished(key, serviceName);
                                    }
                                    return;
                                }
                            }
                        }
                        if (sessionTimeOutArray != null && sessionTimeOutArray.length > 0) {
                            int len = sessionTimeOutArray.length;
                            for (int k = 0; k < len; k++) {
                                if (restateCode.equals(sessionTimeOutArray[k])) {
                                    //临时进行session超时验证,并不能表示一切
                                    count++;
                                    if (count > 3) {
                                        //超过三次登录不上
                                        Intent mIntent = new Intent("com.quarador.loginForCookId");
                                        mIntent.putExtra("data", "");
                                        if (context != null) {
                                            mIntent.putExtra("packageName", context.getPackageName());
                                            context.sendBroadcast(mIntent);
                                        }
                                        count = 0;
                                        if (onRequestCompleteListener != null) {
                                            onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                                        }

                                        if (onRequestCompleteListener != null) {
                                            onRequestCompleteListener.onFinished(key, serviceName);
                                        }
                                        return;
                                    }
                                    // Re-login goes through getCookIdService. Once its reply
                                    // arrives, the original request is replayed through this
                                    // method, which checks the status again.
                                    getCookIdService(type, key, ip, serviceName, tempBaseBean, loadCache, pictureKey, localPath, mediaType, onRequestCompleteListener);
                                    return;
                                }
                            }

                        }

                        count = 0;
                        if (onRequestCompleteListener != null) {
                            onRequestCompleteListener.onSuccess(key, serviceName, resultBean);
                        }
                        if (onRequestCompleteListener != null) {
                            onRequestCompleteListener.onFinished(key, serviceName);
                        }
                    }
                }
            }
        });
        // Registered under the caller's key so cancelRequest can find it. The re-login runnable
        // later replaces this entry under the same key.
        if (httpRunnableHashMap != null) {
            httpRunnableHashMap.put(key, httpRunnable);
        }
        ThreadPool.execute(httpRunnable);
    }

    /**
     * 获取CookID
     *
     * @param serviceName
     * @param tempBaseBean
     * @param onRequestCompleteListener
     */
    private void getCookIdService(final int type, final String key, final String ip, final String serviceName, final EntityBean tempBaseBean, final boolean loadCache, final String pictureKey, final File localPath, final String mediaType, final OnRequestCompleteListener onRequestCompleteListener) {
        // Without loginInfoBean there is nothing to log in with, so the timed-out request fails.
        if (loginInfoBean == null) {
            if (onRequestCompleteListener != null) {
                onRequestCompleteListener.onError(key, serviceName, ResultType.Failure);
                onRequestCompleteListener.onFinished(key, serviceName);
            }
            return;
        }
        // Reads the same fixed keys in loginInfoBean as getCookIdService2. Null values stay null
        // in the parameter map, as in callServiceWithFile.
        EntityBean currentBaseBean = loginInfoBean.getBean("paramBeanKeyName");
        Map<String, String> paramNAMEContentMaps = null;
        ResultSetMetaData[] resultSetMetaDatas = null;
        if (currentBaseBean != null) {
            resultSetMetaDatas = currentBaseBean.toResultSet().getMetaData();
        }
        if (resultSetMetaDatas != null) {
            paramNAMEContentMaps = new HashMap<>();
            for (int i = 0; i < resultSetMetaDatas.length; i++) {
                String dataName = resultSetMetaDatas[i].getName();
                Object dataValues = currentBaseBean.get(dataName);
                String tempvalue = null;
                if (dataValues != null) {
                    if (dataValues instanceof String) {
                        tempvalue = dataValues.toString();
                    } else if (dataValues instanceof Integer) {
                        tempvalue = String.valueOf(dataValues);
                    } else if (dataValues instanceof Long) {
                        tempvalue = String.valueOf(dataValues);
                    } else if (dataValues instanceof Number) {
                        tempvalue = String.valueOf(dataValues);
                    } else if (dataValues instanceof Boolean) {
                        tempvalue = String.valueOf(dataValues);
                    } else if (dataValues instanceof BigDecimal) {
                        tempvalue = String.valueOf(dataValues);
                    } else {
                        tempvalue = JSONSerializer.getInstance().Serialize(dataValues);
                    }
                }
                paramNAMEContentMaps.put(dataName, tempvalue);
            }
        }

        HttpRunnableFather httpRunnable = new HttpRunnable();
        httpRunnable.setAppVersion(appVersion);
        httpRunnable.setMap(paramNAMEContentMaps);
        httpRunnable.setRequestType(requestType);
        httpRunnable.setUrl(loginInfoBean.getString("ipKeyName") + "/" + loginInfoBean.getString("serviceNameKeyName") + "/query");
        // Only the connect and socket timeouts and the current cookID are set here; no cache or
        // mobile/wifi timeouts. A new cookie id from the login reply reaches cookID through the
        // listener below.
        httpRunnable.setCookID(cookID);
        httpRunnable.setConnectTimeOut(connectTimeOut);
        httpRunnable.setSoTimeOut(soTimeOut);
        httpRunnable.setHandler(handler);
        httpRunnable.setOnCookIDListener(new OnCookIDListener() {
            @Override
            public void onCookID(String cookID) {
                LoadDataManager4.this.cookID = cookID;
            }
        });
        httpRunnable.setCallBack(new ObserverCallBack() {
            @Override
            public void back(String s, String guidKey, HttpResponse response) {

            }

            @Override
            public void back(String s, String guidKey, HttpResponse response, Runnable runnable) {
                // Whatever the login reply says, a cookie-login broadcast carrying the raw reply
                // is sent and the original request is replayed. The count limit in
                // callServiceWithFile is what stops endless re-login loops.
                ThreadPool.remove(runnable);
                Intent intent = new Intent("com.quarador.loginForCookId");
                intent.putExtra("data", s);
                if (context != null) {
                    intent.putExtra("packageName", context.getPackageName());
                    context.sendBroadcast(intent);
                }

                callServiceWithFile(type, key, ip, serviceName, tempBaseBean, loadCache, pictureKey, localPath, mediaType, onRequestCompleteListener);
            }
        });
        if (httpRunnableHashMap != null) {
            httpRunnableHashMap.put(key, httpRunnable);
        }
        ThreadPool.execute(httpRunnable);
    }

    /**
     * Only HttpRunnable tasks registered in httpRunnableHashMap can be removed; OkHttp calls from
     * callServiceWithFile2 are never registered there. The loop only confirms the key exists. A
     * null or empty key does nothing, and the map entry is left in place.
     */
    @Override
    public void cancelRequest(String key) {

        if (key != null && !key.isEmpty() && httpRunnableHashMap != null) {
            for (Map.Entry<String, HttpRunnableFather> entry : httpRunnableHashMap.entrySet()) {
                if (key.equals(entry.getKey())) {
                    HttpRunnableFather httpRunnable = httpRunnableHashMap.get(key);
                    ThreadPool.remove(httpRunnable);
                    break;
                }
            }
        }
    }

    /**
     * A standalone request with no extra headers, no cookie jar, no bundled certificate and no
     * status-code handling. Any reply that deserializes counts as success. The listener always
     * receives a null key, so callers should match on serviceName.
     */
    @Override
    public void getVersion(String ip, String serviceName, EntityBean mEntityBean, final OnRequestCompleteListener onRequestCompleteListener) {
        // Same no-network handling as the other entry points, except that the listener gets a null
        // key.
        if (context != null) {
            if (IntenetUtil.getNetworkState(context) == 0) {
                //ネットワークの接続がないことを示すメッセージを表示する
                if (onRequestCompleteListener != null) {
                    onRequestCompleteListener.onError(null, serviceName, ResultType.NoNetWorks);
                    onRequestCompleteListener.onFinished(null, serviceName);
                }
                if (showNetNotice) {
                    Toast.makeText(context, "没有网络连接", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        FormBody.Builder formBody = new FormBody.Builder();

        if (mEntityBean != null) {
            ResultSetMetaData[] resultSetMetaDatas = mEntityBean.toResultSet().getMetaData();
            if (resultSetMetaDatas != null) {
                for (int i = 0; i < resultSetMetaDatas.length; i++) {
                    String dataName = resultSetMetaDatas[i].getName();
                    Object dataValues = mEntityBean.get(dataName);
                    String tempvalue = null;
                    if (dataValues != null) {
                        if (dataValues instanceof String) {
                            tempvalue = dataValues.toString();
                        } else if (dataValues instanceof Integer) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof Long) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof Number) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof Boolean) {
                            tempvalue = String.valueOf(dataValues);
                        } else if (dataValues instanceof BigDecimal) {
                            tempvalue = String.valueOf(dataValues);
                        } else {
                            tempvalue = JSONSerializer.getInstance().Serialize(dataValues);
                        }
                    }
                    if (tempvalue == null) {
                        tempvalue = "";
                    }
                    formBody.add(dataName, tempvalue);
                }
            }
        }
        Request request = new Request.Builder()
                .url(ip + "/" + serviceName + "/query")
                .post(formBody.build())
                .build();
        // A default client is created and then derived into one with 30-second connect and write
        // timeouts. The derived client is the one used for the call.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient = okHttpClient.newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onRequestCompleteListener != null) {
                                onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                            }
                            if (onRequestCompleteListener != null) {
                                onRequestCompleteListener.onFinished(null, serviceName);
                            }
                        }
                    });

                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseText = response.body().string();
                final EntityBean resultBean = (EntityBean) JSONSerializer.getInstance().DeSerialize(responseText, EntityBean.class);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (resultBean == null) {
                                if (onRequestCompleteListener != null) {
                                    onRequestCompleteListener.onError(null, serviceName, ResultType.Failure);
                                }
                                if (onRequestCompleteListener != null) {
                                    onRequestCompleteListener.onFinished(null, serviceName);
                                }
                            } else {
                                if (onRequestCompleteListener != null) {
                                    onRequestCompleteListener.onSuccess(null, serviceName, resultBean);
                                }
                                if (onRequestCompleteListener != null) {
                                    onRequestCompleteListener.onFinished(null, serviceName);
                                }
                            }
                        }
                    });

                }

            }
        });
    }

    /**
     * Returns a fresh random UUID on every call. Callers must keep the value they pass to
     * callService if they want to cancel that request later.
     */
    @Override
    public String getKey() {
        return UUID.randomUUID().toString();
    }

    /**
     * Creates the cookie manager lazily with the current context, which is null for an instance
     * made by the no-argument getInstance. Returns the cookies it currently holds as a string.
     */
    public String getCookieString() {
        if (cookiesManager == null) {
            cookiesManager = new CookiesManager(context);
        }
        return cookiesManager.getCookieString();
    }
}
