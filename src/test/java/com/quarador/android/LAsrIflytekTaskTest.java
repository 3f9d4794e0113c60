/*
 * Runs the speech-recognition task against a local AsrServer over TLS, with a temp recording file
 * as the audio source. The task reports start and finish to a listener, whose events land in heard
 * through the main looper, so waitFor sleeps and idles the looper until two events arrive. Other
 * tests feed onMessage directly, stop mid-stream, or drive the Decoder alone to check how partial
 * results are stitched by slot.
 */
package com.quarador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quarador.android.asrdata.AsrIflytekResult;
import com.quarador.LEAP.Base.Service.LeapClientsTest;
import com.quarador.stub.AsrServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocketListener;

import java.io.File;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LAsrIflytekTaskTest
{
    private static AsrServer server;
    private final List<String> heard = new ArrayList<>();
    private File recording;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Set before any TLS connection in this JVM, so the default SSL context trusts the stub
        // server's certificate.
        System.setProperty("javax.net.ssl.trustStore", AsrServer.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", AsrServer.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The server accepts only this key and secret, which is how
        // wrongSecretIsRefusedAndListenerHearsNull gets refused.
        server = new AsrServer("testkey", "testsecret");
        server.start();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    private LAsrIflytekTask task(String secret, byte[] recording) throws Exception
    {
        // The file is kept in a field so the first test can check afterwards that the task closed
        // it.
        File file = this.recording = File.createTempFile("asr", ".amr");
        Files.write(file.toPath(), recording);
        LAsrIflytekTask task = new LAsrIflytekTask();
        task.setUrl("https://127.0.0.1/v2/iat");
        task.setAppKey("testkey");
        task.setSecretKey(secret);
        task.setListener(new IAsrTaskListener()
        {
            public void onAsrTaskStart()
            {
                heard.add("start");
            }

            public void onAsrTaskFinish(String text)
            {
                heard.add("finish:" + text);
            }
        });
        task.audioFile(file.getPath());
        return task;
    }

    private void waitFor(long ms) throws Exception
    {
        // Stops early once both start and finish are heard. Otherwise it polls in 50 ms steps
        // until the deadline, idling the main looper each round so posted callbacks run.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && heard.size() < 2; )
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void recordingComesBackAsTextOnceAndTheFileIsClosed() throws Exception
    {
        LAsrIflytekTask task = task("testsecret", "你好世界".getBytes("UTF-8"));
        task.start();
        waitFor(10000);
        // OkHttp may still fail the socket that the final result closed.
        task.onFailure(null, new SocketException("Socket is closed"), null);
        // Lets any callback posted by that late failure run, so the assertion proves it added no
        // second finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, finish:你好世界]", heard.toString());
        // Closing the file can happen on another thread, so this allows up to 20 × 50 ms = 1 s
        // before requiring no open descriptors.
        for (int i = 0; i < 20 && LeapClientsTest.openDescriptors(recording) > 0; i++)
            Thread.sleep(50);
        assertFalse(LeapClientsTest.openDescriptors(recording) > 0);
    }

    @Test
    public void wrongSecretIsRefusedAndListenerHearsNull() throws Exception
    {
        task("wrongsecret", "你好世界".getBytes("UTF-8")).start();
        waitFor(3000);
        assertEquals("[start, finish:null]", heard.toString());
    }

    @Test
    public void serverErrorCodeEndsWithNull() throws Exception
    {
        LAsrIflytekTask task = task("testsecret", new byte[0]);
        // The socket points at port 1 and never connects. It only satisfies the signature while a
        // frame with a nonzero code is handed in. start() was never called, so the only event is
        // finish with null.
        task.onMessage(new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:1/").build(), new WebSocketListener() {}),
                "{\"code\":10105,\"message\":\"illegal access\",\"sid\":\"iat1\"}");
        waitFor(500);
        assertEquals("[finish:null]", heard.toString());
    }

    @Test
    public void stopEndsWithNull() throws Exception
    {
        // 1280 × 100 = 128000 zero bytes, long enough that stopping after 1.5 s interrupts the
        // stream while audio is still being sent.
        LAsrIflytekTask task = task("testsecret", new byte[1280 * 100]);
        task.start();
        Thread.sleep(1500);
        task.stop();
        waitFor(5000);
        assertEquals("[start, finish:null]", heard.toString());
    }

    private static void decode(LAsrIflytekTask.Decoder d, int sn, String pgs, String rg, String w)
    {
        // Builds one status-1 result frame with a single word and passes its text to the decoder,
        // the same way a server frame would arrive.
        d.decode(LSerializeHelper.getInstance().DeSerialize("{\"code\":0,\"data\":{\"status\":1,\"result\":{\"sn\":" + sn
                + ",\"pgs\":\"" + pgs + "\",\"rg\":" + rg + ",\"ws\":[{\"cw\":[{\"sc\":0.5,\"w\":\"" + w + "\"}]}]}}}",
                AsrIflytekResult.class).getData().getResult().getText());
    }

    @Test
    public void resultsAssembleBySlotWithReplacedRanges()
    {
        LAsrIflytekTask.Decoder d = new LAsrIflytekTask.Decoder();
        // Trace: slot 1 "你好" and slot 2 "世界" append. The rpl [2,2] frame replaces slot 2 to give
        // "你好视界", then rpl [1,3] replaces slots 1 to 3 with one text, giving "您好世界".
        decode(d, 1, "apd", "[0,0]", "你好");
        decode(d, 2, "apd", "[0,0]", "世界");
        decode(d, 3, "rpl", "[2,2]", "视界");
        assertEquals("你好视界", d.toString());
        decode(d, 4, "rpl", "[1,3]", "您好世界");
        assertEquals("您好世界", d.toString());
    }
}
