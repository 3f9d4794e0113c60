/*
 * Exercises LoadDataManager4 against one LeapServer shared by the whole class. It covers success,
 * session cookies, logout and session-timeout codes, automatic re-login, uploads, version checks
 * and the no-network path. Each test gets a fresh manager with -1 as its logout code and -2 as its
 * timeout code. Calls report to a Recorder that logs success, error type names and finished in
 * order, and await polls until finished while draining the main looper. The static manager and
 * relogins fields let the Relogin hook, named to the manager by class, reach the current test's
 * manager and report back.
 */
package com.quarador.mobile.loaddata.newloaddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.mobile.loaddata.cookie.CookiesManager;
import com.quarador.stub.LeapServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadDataManager4Test {

    /**
     * Started on the first setUp and reused by every later test.
     */
    private static LeapServer server;
    /**
     * Static so Relogin, which the manager instantiates from its class name, can call back into
     * the current manager.
     */
    static LoadDataManager4 manager;
    /**
     * Each entry holds the login reply bean, the original service name and the original parameter
     * bean.
     */
    static List<Object[]> relogins = new ArrayList<>();
    private String base;
    private Application app;

    /** The caller's re-login hook: it is handed the login's reply and calls the original service again. */
    public static class Relogin implements LoadDataUtil {
        @Override
        public void loginFinish(EntityBean resultBean, int requestType, String key, String ip, String serviceName, EntityBean tempEntityBean, boolean loadCache, String pictureKey, File localPath, String mediaType, Map headMap, OnuploadFileLishtener upl, OnRequestCompleteListener listener) {
            relogins.add(new Object[]{resultBean, serviceName, tempEntityBean});
            // The retry reuses the original listener, so the test's Recorder receives the final
            // outcome of the retried call.
            manager.callService(key, ip, serviceName, tempEntityBean, listener);
        }
    }

    /**
     * events keeps the order of callbacks, for example [success, finished] or [Failure, finished].
     * mainThread records whether onSuccess ran on the main looper.
     */
    static class Recorder implements OnRequestCompleteListener {
        List<String> events = new ArrayList<>();
        EntityBean result;
        boolean mainThread;

        public void onSuccess(String key, String serviceName, EntityBean result) {
            this.result = result;
            mainThread = Looper.myLooper() == Looper.getMainLooper();
            events.add("success");
        }

        public void onError(String key, String serviceName, ResultType type) {
            events.add(type.name());
        }

        public void onFinished(String key, String serviceName) {
            events.add("finished");
        }
    }

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = LeapServer.start(0, new File("stubs/leap-data"));
        }
        base = server.getUrl() + "loaddata";
        app = RuntimeEnvironment.getApplication();
        manager = new LoadDataManager4(app);
        manager.loginOutArray = new String[]{"-1"};
        manager.sessionTimeOutArray = new String[]{"-2"};
        // relogins is static, so it must be emptied before each test.
        relogins.clear();
    }

    /**
     * Takes alternating key/value pairs; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static EntityBean bean(String... kv) {
        EntityBean bean = new EntityBean();
        for (int i = 0; i < kv.length; i += 2) {
            bean.put(kv[i], kv[i + 1]);
        }
        return bean;
    }

    private Recorder call(String service, EntityBean bean) throws Exception {
        Recorder rec = new Recorder();
        manager.callService(manager.getKey(), base, service, bean, rec);
        return await(rec);
    }

    private Recorder await(Recorder rec) throws Exception {
        // Polls up to 500 times every 10 ms, about 5 s in all, idling the main looper each round
        // so posted callbacks run. It returns even if finished never arrives, and the caller's
        // assertions then fail.
        for (int i = 0; i < 500 && !rec.events.contains("finished"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rec;
    }

    private boolean broadcast(String action) {
        // Scans every broadcast the application has sent so far in this test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void callServiceReturnsBeanAndKeepsSessionCookie() throws Exception {
        Recorder login = call("login", bean("userid", "zhangsan", "password", "123456"));
        assertEquals("张三", login.result.getString("name"));
        // onSuccess must be delivered on the main thread.
        assertTrue(login.mainThread);

        Recorder notice = call("searchNotice", bean("page", "1"));
        assertEquals("[success, finished]", notice.events.toString());
        assertEquals("系统将于周六维护", notice.result.getString("first"));

        // A separate CookiesManager on the same application reads the persisted JSESSIONID. Its
        // value must start the manager's cookie string.
        List<Cookie> kept = new CookiesManager(app).loadForRequest(HttpUrl.parse(base));
        assertEquals("JSESSIONID", kept.get(0).name());
        assertTrue(manager.getCookieString().startsWith("JSESSIONID=" + kept.get(0).value()));
    }

    @Test
    public void managerWithoutContextStillCalls() throws Exception {
        // Both the no-argument and the null-context constructors must still complete a call.
        for (LoadDataManager4 plain : new LoadDataManager4[]{new LoadDataManager4(), new LoadDataManager4((Context) null)}) {
            manager = plain;
            Recorder login = call("login", bean("userid", "zhangsan", "password", "123456"));
            assertEquals("[success, finished]", login.events.toString());
            assertEquals("张三", login.result.getString("name"));
        }
    }

    @Test
    public void logoutCodeBroadcastsAndFails() throws Exception {
        call("login", bean("userid", "zhangsan", "password", "123456"));
        Recorder other = new Recorder();
        manager.getVersion(base, "login", bean("userid", "zhangsan", "password", "123456"), other);
        await(other);

        // After a login followed by a second login through getVersion, searchNotice must end in
        // Failure and send the loginout broadcast.
        Recorder rec = call("searchNotice", null);
        assertEquals("[Failure, finished]", rec.events.toString());
        assertTrue(broadcast("com.quarador.loginout"));
    }

    @Test
    public void sessionTimeoutLogsInAgainAndRetries() throws Exception {
        // Gives the manager the address, service and parameters to log in again with, and the hook
        // class that receives that login's reply.
        manager.loginInfoBean = bean("ipKeyName", base, "serviceNameKeyName", "login");
        manager.loginInfoBean.put("paramBeanKeyName", bean("userid", "zhangsan", "password", "123456"));
        manager.loginAgainClassFullPath = Relogin.class.getName();

        // Without a prior login, searchNotice triggers exactly one re-login. The hook gets the
        // login reply plus the original name and parameters, and the retried call succeeds.
        Recorder rec = call("searchNotice", bean("page", "1"));
        assertEquals(1, relogins.size());
        assertEquals("张三", ((EntityBean) relogins.get(0)[0]).getString("name"));
        assertEquals("searchNotice", relogins.get(0)[1]);
        assertEquals("1", ((EntityBean) relogins.get(0)[2]).getString("page"));
        assertEquals("[success, finished]", rec.events.toString());
    }

    @Test
    public void everySessionTimeoutLogsInAgain() throws Exception {
        manager.loginInfoBean = bean("ipKeyName", base, "serviceNameKeyName", "login");
        manager.loginInfoBean.put("paramBeanKeyName", bean("userid", "zhangsan", "password", "123456"));
        manager.loginAgainClassFullPath = Relogin.class.getName();
        for (int i = 1; i <= 4; i++) {
            // Clearing the saved cookies each round drops the session, so every round must
            // re-login and relogins grows from 1 to 4.
            app.getSharedPreferences("CookiesPrefsFile", 0).edit().clear().commit();
            manager.cookiesManager = new CookiesManager(app);
            assertEquals("[success, finished]", call("searchNotice", null).events.toString());
            assertEquals(i, relogins.size());
        }
    }

    @Test
    public void missingUploadFileFails() throws Exception {
        Recorder rec = new Recorder();
        // The file does not exist, so the upload must end in Failure.
        manager.callService3(manager.getKey(), base, "uploadFile", null, false, "file", new File(app.getCacheDir(), "none.bin"), "text/plain", null, rec);
        assertEquals("[Failure, finished]", await(rec).events.toString());
    }

    @Test
    public void fourthTimeoutBroadcastsLoginForCookId() throws Exception {
        // No loginInfoBean is set, so nothing re-logs in. The first three failures send no
        // loginForCookId broadcast, and the fourth does.
        for (int i = 0; i < 3; i++) {
            assertEquals("[Failure, finished]", call("searchNotice", null).events.toString());
        }
        assertFalse(broadcast("com.quarador.loginForCookId"));
        assertEquals("[Failure, finished]", call("searchNotice", null).events.toString());
        assertTrue(broadcast("com.quarador.loginForCookId"));
    }

    @Test
    public void unreadableReplyFails() throws Exception {
        // An unknown service name must end in Failure, followed by finished.
        assertEquals("[Failure, finished]", call("noSuchService", null).events.toString());
    }

    @Test
    public void callService3UploadsFileWithProgress() throws Exception {
        call("login", bean("userid", "zhangsan", "password", "123456"));
        File file = new File(app.getCacheDir(), "周报-23.bin");
        // 20000 zero bytes. The reply must return the file name, size and the extra title field.
        Files.write(file.toPath(), new byte[20000]);
        final long[] progress = new long[2];
        Recorder rec = new Recorder();
        manager.callService3(manager.getKey(), base, "uploadFile", bean("title", "日报"), false, "file", file, "text/plain", new OnuploadFileLishtener() {
            @Override
            public void onUpload(long current, long total) {
                progress[0] = current;
                progress[1] = total;
            }
        }, rec);
        await(rec);
        assertEquals("周报-23.bin", rec.result.getString("fileName"));
        assertEquals("20000", rec.result.getString("fileSize"));
        assertEquals("日报", rec.result.getString("title"));
        // The total exceeds the 20000 file bytes, so it counts more than the file alone. The last
        // progress callback must reach that total.
        assertTrue(progress[1] > 20000);
        assertEquals(progress[1], progress[0]);
    }

    @Test
    public void getVersionReturnsServerBean() throws Exception {
        Recorder rec = new Recorder();
        manager.getVersion(base, "getVersion", null, rec);
        assertEquals("V1.3", await(rec).result.getString("versionName"));
    }

    @Test
    public void noNetworkGivesNoNetWorks() throws Exception {
        // With no active network, both callbacks are already recorded when callService returns, so
        // no await is needed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Recorder rec = new Recorder();
        manager.callService(manager.getKey(), base, "searchNotice", null, rec);
        assertEquals("[NoNetWorks, finished]", rec.events.toString());
    }
}
