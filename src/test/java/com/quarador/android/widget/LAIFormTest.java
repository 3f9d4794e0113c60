/*
 * Exercises LAIForm, the search form reached through LAIHelper or the AICall message, against a
 * LeapServer and a bare Application. setUp points Global at the server URL without its trailing
 * slash, makes a RelativeLayout the main layout so shown forms become children of it, records
 * TelCall arguments in calls, and stores one local address row. shown pumps the main looper for a
 * fixed time and collects the visible texts, find scans children last to first, and click climbs
 * to the nearest ancestor with a click listener. Tests search, wait, then read or click the
 * resulting labels.
 */
package com.quarador.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarador.LEAP.Base.Objects.EntityBean;

import com.quarador.android.FormLevel;
import com.quarador.android.FrameworkManager;
import com.quarador.android.Global;
import com.quarador.android.GlobalEventCode;
import com.quarador.android.ILSMsgListener;
import com.quarador.android.LAIHelper;
import com.quarador.android.LAsrHelper;
import com.quarador.android.LAsrIflytekTask;
import com.quarador.android.LLoadHelper;
import com.quarador.android.LWebHelper;
import com.quarador.android.LMediaRecorder;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.addressTable;
import com.quarador.stub.AsrServer;
import com.quarador.stub.LeapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LAIFormTest
{
    private LeapServer server;
    private RelativeLayout layout;
    /**
     * Receives the first argument of each TelCall message through the listener registered in
     * setUp.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        server = LeapServer.startCopy();
        Global.getInstance().setServiceName("leap");
        // Drops the URL's last character; the URL ends with a slash, as the page URL built from it
        // in pickingResourceOpensItsModule shows.
        Global.getInstance().setServerUrl(server.getUrl().substring(0, server.getUrl().length() - 1));
        Global.getInstance().getClient();
        FrameworkManager.getInstance().setUserName("zhangsan");
        Application app = RuntimeEnvironment.getApplication();
        layout = new RelativeLayout(app);
        FrameworkManager.getInstance().setMainLayout(layout);
        LAIHelper.getInstance().init(app);
        FrameworkManager.getInstance().addILSMsgListener(GlobalEventCode.TelCall, new ILSMsgListener()
        {
            public <T> Object onLSMsg(int what, T... args)
            {
                return calls.add(args[0]);
            }
        });
        // One local contact, so people searches show a local match besides the server's results.
        addressTable row = new addressTable();
        row.setId("a1");
        row.setType(1);
        row.setName("张小明");
        row.setMobile("13700000001");
        LDBHelper.createOrUpdate(app, addressTable.class, row);
    }

    @After
    public void tearDown()
    {
        // Removes the "leap" client from the singleton FrameworkManager before the server stops.
        FrameworkManager.getInstance().removeClient("leap");
        server.stop();
    }

    /**
     * Sleeps 50 ms and idles the main looper until ms has passed, then lists visible texts under
     * layout; for example 2000 gives about 40 rounds.
     */
    private List<String> shown(long ms) throws Exception
    {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; )
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> out = new ArrayList<>();
        texts(layout, out);
        return out;
    }

    private static void texts(View view, List<String> out)
    {
        // Any view that isn't VISIBLE ends the walk, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Children are searched last to first and before the view itself, so the deepest match in the
     * last-added branch wins; only exact text matches count.
     */
    private View find(View view, String text)
    {
        for (int i = (view instanceof ViewGroup) ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--)
        {
            View v = find(((ViewGroup) view).getChildAt(i), text);
            if (v != null)
                return v;
        }
        return (view instanceof TextView && text.equals(((TextView) view).getText().toString())) ? view : null;
    }

    /**
     * Climbs from the matching label to the first ancestor with a click listener, so a label
     * inside a clickable row clicks the row.
     */
    private void click(String text)
    {
        View v = find(layout, text);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void searchListsLinkedMenuResources() throws Exception
    {
        // The query is sent with spaces around it; the result must list the leave resources and
        // leave out the unrelated ones.
        FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.AICall, " 请假 ");
        List<String> out = shown(2000);
        assertTrue(out.toString(), out.containsAll(List.of("请假", "请假申请", "填写并提交请假单", "请假审批")));
        assertFalse(out.contains("请假管理"));
        assertFalse(out.contains("出差申请"));
    }

    @Test
    public void searchListsPeoplePagedAndLocal() throws Exception
    {
        LAIHelper.getInstance().search("张");
        List<String> out = shown(2000);
        // The first page must show the local contact with its mobile, server people up to "张强" and
        // a "更多" label, but not "张磊"; after clicking it, "张磊" appears while "张静" and the "更多"
        // label do not.
        assertTrue(out.toString(), out.containsAll(List.of("张小明", "13700000001", "张三", "13800000001 025-80000001 601", "张敏", "张强", "更多")));
        assertFalse(out.contains("张磊"));
        click("更多");
        out = shown(2000);
        assertTrue(out.toString(), out.contains("张磊"));
        assertFalse(out.contains("张静"));
        assertFalse(out.contains("更多"));
    }

    @Test
    public void moreAddsOnlyTheNextPeopleAndANewSearchStartsAtPageOne() throws Exception
    {
        // Adds a menu resource whose showname starts with the search character, so the count below
        // can show it is listed once.
        List<Map<String, Object>> menus = server.table("menuresources.json");
        menus.add(Map.of("id", "m9", "name", "ZhangTrip", "showname", "张家界出差", "linktemplate", "ZhangTrip"));
        server.write("menuresources.json", menus);
        LAIForm form = new LAIForm(RuntimeEnvironment.getApplication());
        FrameworkManager.getInstance().showForm(RuntimeEnvironment.getApplication(), form, FormLevel.AIForm);
        form.setSearch("张");
        form.refresh();
        // Each empty-bodied loop polls up to 40 times 100 ms until its label appears.
        for (int i = 0; i < 40 && !shown(100).contains("更多"); i++);
        form.onLAIViewMore();
        for (int i = 0; i < 40 && !shown(100).contains("张磊"); i++);
        form.setSearch("李四");
        form.refresh();
        for (int i = 0; i < 40 && !shown(100).contains("13900000008"); i++);
        List<String> out = shown(500);
        // After more and a new search, the added resource appears exactly once, the earlier people
        // and the new number are shown, and no "更多" label is left.
        assertEquals(out.toString(), 1, Collections.frequency(out, "张家界出差"));
        assertTrue(out.toString(), out.containsAll(List.of("张三", "张磊", "13900000008")));
        assertFalse(out.toString(), out.contains("更多"));
    }

    @Test
    public void searchFindingNothingClosesWithAToast() throws Exception
    {
        LAIHelper.getInstance().search("火星基地");
        // With no match the form doesn't stay open (no close label) and a toast names the query.
        assertFalse(shown(2000).contains("关闭"));
        assertEquals("未找到[火星基地]的相关信息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingResourceOpensItsModule() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Loads base resources and registers a type 4 LeaveApply definition pointing at the module
        // page, so picking the resource has a module to open.
        LLoadHelper.getInstance().init(app);
        LWebHelper.getInstance().init(app);
        LLoadHelper.getInstance().loadbase(false);
        EntityBean def = new EntityBean();
        def.put("id", "m10");
        def.put("name", "LeaveApply");
        def.put("type", 4);
        def.put("url", "files/pages/module.html");
        FrameworkManager.getInstance().initModuleDefinition(app, "AndroidPMPhoneDefinition", new EntityBean[]{def});
        LAIHelper.getInstance().search("请假");
        shown(2000);
        click("请假申请");
        // Polls up to 100 times 100 ms for a web view under the layout.
        for (int i = 0; i < 100 && webView(layout) == null; i++)
            shown(100);
        assertEquals(server.getUrl() + "files/pages/module.html", shadowOf(webView(layout)).getLastLoadedUrl());
    }

    /**
     * Depth first with children before the view itself; returns the first WebView found, or null.
     */
    private static WebView webView(View view)
    {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            WebView web = webView(((ViewGroup) view).getChildAt(i));
            if (web != null)
                return web;
        }
        return (view instanceof WebView) ? (WebView) view : null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newSearchCancelsTheRunningOne() throws Exception
    {
        // METHODS is a static map on LeapServer; swapping this entry makes any people search
        // containing "张" wait for release, and the finally block puts the real method back so
        // other tests get it.
        Field field = LeapServer.class.getDeclaredField("METHODS");
        field.setAccessible(true);
        Map<String, LeapServer.Method> methods = (Map<String, LeapServer.Method>) field.get(null);
        LeapServer.Method real = methods.get("studiov2_searchBookUsersByname");
        CountDownLatch release = new CountDownLatch(1);
        // Counted down once the blocked call has started, so the second search surely begins while
        // the first is still waiting.
        CountDownLatch entered = new CountDownLatch(1);
        methods.put("studiov2_searchBookUsersByname", (s, session, args) -> {
            if (args[0].contains("张"))
            {
                entered.countDown();
                release.await(10, TimeUnit.SECONDS);
            }
            return real.call(s, session, args);
        });
        try
        {
            LAIForm first = new LAIForm(RuntimeEnvironment.getApplication());
            first.setSearch("张");
            first.refresh();
            for (int i = 0; i < 200 && entered.getCount() > 0; i++)
                shown(50);
            shown(500);
            // A second form starts its own search while the first is blocked; once released, the
            // first form must show its local match but not the server's "张三", so the late answer
            // was dropped.
            LAIForm second = new LAIForm(RuntimeEnvironment.getApplication());
            second.setSearch("李四");
            second.refresh();
            shown(1000);
            release.countDown();
            shown(1000);
            List<String> out = new ArrayList<>();
            texts(first.getView(), out);
            assertTrue(out.toString(), out.contains("张小明"));
            assertFalse(out.toString(), out.contains("张三"));
        }
        finally
        {
            release.countDown();
            methods.put("studiov2_searchBookUsersByname", real);
        }
    }

    @Test
    public void pickingPersonOpensTelForm() throws Exception
    {
        LAIHelper.getInstance().search("李四");
        shown(2000);
        // Picking a person lists message, call and SMS actions with the person's number.
        click("李四");
        List<String> out = shown(200);
        assertTrue(out.toString(), out.containsAll(List.of("发消息 李四", "打电话 13900000008", "发短信 13900000008")));
        click("打电话 13900000008");
        // The call action sends TelCall with the number, recorded once by setUp's listener.
        assertEquals(List.of("13900000008"), calls);
    }

    @Test
    public void speechIsRecordedRecognisedAndSearched() throws Exception
    {
        // The JVM SSL properties use AsrServer's PKCS12 keystore as trust store, so the HTTPS
        // connection to the local AsrServer can be made.
        System.setProperty("javax.net.ssl.trustStore", AsrServer.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", AsrServer.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        AsrServer asr = new AsrServer("testkey", "testsecret");
        asr.start();
        try
        {
            // The task targets the local AsrServer with the same key pair the server was built
            // with.
            LAsrIflytekTask task = new LAsrIflytekTask();
            task.setUrl("https://127.0.0.1/v2/iat");
            task.setAppKey("testkey");
            task.setSecretKey("testsecret");
            LAsrHelper.getInstance().init(RuntimeEnvironment.getApplication());
            LAsrHelper.getInstance().setTask(task);
            // load starts listening and shows the listening label straight away.
            LAsrHelper.getInstance().load();
            assertTrue(shown(100).contains("聆听中"));
            // Writes the query's UTF-8 bytes into the recorder's file; clicking the listening
            // label ends listening, and the recognised text must be searched so the voice label,
            // the query and its resource are shown.
            Files.write(new File(LMediaRecorder.getInstance().getPath()).toPath(), "请假".getBytes("UTF-8"));
            click("聆听中");
            List<String> out = shown(4000);
            assertTrue(out.toString(), out.containsAll(List.of("语音", "请假", "请假申请")));
        }
        finally
        {
            asr.stop();
        }
    }
}
