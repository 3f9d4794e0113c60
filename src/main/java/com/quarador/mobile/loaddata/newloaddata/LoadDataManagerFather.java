/*
 * Abstract base for request managers. It holds the shared request settings (context, main-looper
 * handler, cookie manager, timeouts, cache directory, version and cookie header values, request
 * type) and a map of request runnables by key. Subclasses implement the service calls, each of
 * which takes a key and reports through an OnRequestCompleteListener, and cancelRequest takes a
 * key as well. The helper at the end builds an X509TrustManager that trusts exactly the
 * certificates read from a stream.
 */
package com.quarador.mobile.loaddata.newloaddata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.mobile.loaddata.cookie.CookiesManager;

import java.io.File;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class LoadDataManagerFather {

    protected Context context;
    protected Handler handler;
    protected CookiesManager cookiesManager;
    protected boolean showNetNotice;
    protected String cerName;
    protected String restateKey = "restate";
    protected String[] loginOutArray;
    protected String[] sessionTimeOutArray;
    protected int count;
    protected EntityBean loginInfoBean;
    protected String loginAgainClassFullPath;
    protected String appVersion;
    protected String cookID;
    protected String cacheDic;
    protected int connectTimeOut;
    protected int soTimeOut;
    protected int mobileTimeOut;
    protected int wifiTimeOut;
    /**
     * Defaults to 1, the value HttpRunnable treats as POST.
     */
    protected int requestType = 1;
    /**
     * Maps a request key to its runnable.
     */
    protected Map<String, HttpRunnableFather> httpRunnableHashMap = new HashMap<>();

    /**
     * The handler is bound to the main looper whichever thread constructs the manager, so work
     * posted through it runs on the UI thread.
     */
    public LoadDataManagerFather() {
        handler = new Handler(Looper.getMainLooper());
    }

    public LoadDataManagerFather(Context context) {
        // Chaining to the no-argument constructor makes sure the handler is also set on this path.
        this();
        this.context = context;
        cookiesManager = new CookiesManager(context);
    }

    public abstract void callService(String key, String ip, String serviceName, EntityBean tempEntityBean, OnRequestCompleteListener onRequestCompleteListener);

    public abstract void callService2(String key, String ip, String serviceName, EntityBean tempEntityBean, boolean loadCache, OnRequestCompleteListener onRequestCompleteListener);

    public abstract void callService3(String key, String ip, String serviceName, EntityBean tempEntityBean, boolean loadCache, String pictureKey, File localPath, String mediaType, OnuploadFileLishtener onuploadFileLishtener, OnRequestCompleteListener onRequestCompleteListener);

    public abstract void callService4(String key, String ip, String serviceName, EntityBean tempEntityBean, boolean loadCache, Map headMap, OnRequestCompleteListener onRequestCompleteListener);

    public abstract void cancelRequest(String key);

    public abstract void getVersion(String ip, String serviceName, EntityBean mEntityBean, OnRequestCompleteListener onRequestCompleteListener);

    public abstract String getKey();

    /**
     * Reads every X.509 certificate in the stream into a fresh in-memory key store and returns the
     * platform trust manager built from it, so those certificates are the only trust anchors. A
     * stream with no certificates throws IllegalArgumentException.
     */
    protected X509TrustManager trustManagerForCertificates(InputStream in) throws GeneralSecurityException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(in);
        if (certificates.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments creates a new empty store instead of reading one from a
            // file.
            keyStore.load(null, null);
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
        int index = 0;
        for (Certificate certificate : certificates) {
            // Aliases are simply 0, 1, 2 and so on, since the entries only need distinct names.
            keyStore.setCertificateEntry(Integer.toString(index++), certificate);
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        // The factory may return several managers; the first X509 one is returned, and finding
        // none throws IllegalStateException.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }
}
