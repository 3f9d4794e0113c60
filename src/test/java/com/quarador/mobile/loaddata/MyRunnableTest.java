/*
 * Tests MyRunnable's HTTP round trip against a LeapServer, ConfigCache's URL-keyed reply cache,
 * and DownloadDialog drawing. run executes a MyRunnable on its own thread and joins it. It then
 * idles the main looper so any callback posted there has run before the assertions read the result
 * and response fields. The login test relies on LoadDataManager's stored cookie to carry the
 * session from one request to the next.
 */
package com.quarador.mobile.loaddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.quarador.mobile.checkVersion.DownloadDialog;
import com.quarador.mobile.loaddata.newloaddata.ConfigCache;
import com.quarador.stub.LeapServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MyRunnableTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String result;
    private HttpResponse response;

    private void run(int sendType, String url, Map<String, String> map) throws Exception {
        // Reset first, so a request that never calls back leaves null instead of the previous
        // reply.
        result = null;
        response = null;
        Thread thread = new Thread(new MyRunnable(app, "1.0", sendType, new ObserverCallBack() {
            @Override
            public void back(String resultString, String mimeType, HttpResponse httpResponse) {
                result = resultString;
                response = httpResponse;
            }

            // Only the three-argument back records the reply; this overload does nothing.
            @Override
            public void back(String resultString, String mimeType, HttpResponse httpResponse, Runnable runnable) {
            }
        }, url, map, false));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginKeepsSessionForNextGet() throws Exception {
        LeapServer server = LeapServer.start(0, new File("stubs/leap-data"));
        try {
            String bbt = server.getUrl() + "loaddata/bbt/";
            Map<String, String> map = new HashMap<>();
            map.put("userid", "lisi");
            map.put("password", "654321");
            // sendType 1 is used with a parameter map, and 2 below with none.
            run(1, bbt + "bbt_login_sUserLogin", map);
            // The response is gzip-encoded, yet result must hold the decoded JSON text with the
            // user's name.
            assertEquals("gzip", response.getFirstHeader("Content-Encoding").getValue());
            assertTrue(result, result.contains("\"name\":\"李四\""));
            String cookie = LoadDataManager.getInstance(app).getCookie();
            assertTrue(cookie, cookie.startsWith("JSESSIONID="));

            run(2, bbt + "searchNotice", null);
            assertTrue(result, result.contains("\"restate\":\"1\""));

            // With the stored cookie cleared, the same request must come back with restate -2
            // instead of 1.
            LoadDataManager.getInstance(app).setCookie(null);
            run(2, bbt + "searchNotice", null);
            assertTrue(result, result.contains("\"restate\":\"-2\""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void configCacheReturnsReplyByUrlWhileFresh() {
        String dir = app.getCacheDir().getPath();
        String url = "http://127.0.0.1:8080/loaddata/searchNotice/query";
        // A stored reply is returned for its own URL within the 60000 limits. A different URL
        // misses, and limits of -1 make even the stored entry count as absent.
        ConfigCache.setUrlCache("{\"restate\":\"1\"}", url, dir, app);
        assertEquals("{\"restate\":\"1\"}", ConfigCache.getUrlCache(url, dir, app, 60000, 60000));
        assertNull(ConfigCache.getUrlCache(url + "2", dir, app, 60000, 60000));
        assertNull(ConfigCache.getUrlCache(url, dir, app, -1, -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadDialogDrawsProgress() {
        // Passing progressBarStyleHorizontal as the style attribute gives a horizontal bar.
        DownloadDialog dialog = new DownloadDialog(app, null, android.R.attr.progressBarStyleHorizontal);
        dialog.setMax(100);
        dialog.setProgress(40);
        dialog.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        dialog.layout(0, 0, 200, 20);
        Bitmap bitmap = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
        dialog.draw(new Canvas(bitmap));
        assertEquals(40, dialog.getProgress());
        // At 40 of 100 on a 200 px bar, x=40 falls in the filled part and x=160 beyond it, so the
        // two pixels must differ.
        assertNotEquals(bitmap.getPixel(40, 10), bitmap.getPixel(160, 10));
        // Pure black pixels are counted as text; more than 10 means a label was painted.
        int dark = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 20; y++) {
                dark += bitmap.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        assertTrue("text pixels " + dark, dark > 10);
        dialog.setTextSize(30);
        // Changing the text size must mark the view as needing a redraw.
        assertTrue(dialog.isDirty());
    }
}
