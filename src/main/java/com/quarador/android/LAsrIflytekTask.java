/*
 * Streams a recorded audio file over a signed WebSocket and turns the partial text results that
 * come back into one final string for an IAsrTaskListener. start() signs the endpoint with
 * HMAC-SHA256 and opens the socket with this object as its listener. onOpen then hands a sender
 * loop to FrameworkManager.doTask, and the loop posts the file as a first frame, middle frames and
 * an empty last frame. onMessage feeds each result into the nested Decoder, and on the final
 * status it posts the joined text to the Handler, which hands it to the listener. The stopped and
 * ended flags are read by the sender, onMessage and onFailure so that a stop, a failure and an end
 * reported by onMessage do not each report a finish.
 */
package com.quarador.android;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quarador.android.asrdata.AsrIflytekResult;
import com.quarador.android.asrdata.AsrIflytekText;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class LAsrIflytekTask extends WebSocketListener implements Handler.Callback, IAsrTask
{
    /**
     * Socket from the last start(); stop() cancels it, while the sender and onMessage use the
     * socket passed to their own callback.
     */
    private WebSocket webSocket = null;
    private String audioFilePath = null;
    /**
     * Endpoint without authentication: the constructor fills a default, setUrl replaces it, and
     * getUrl signs it again on every start().
     */
    private String url = null;
    /**
     * appKey and secretKey feed getUrl, and appId goes into the first frame; set them through the
     * setters before start().
     */
    private String appKey = "YOUR_API_KEY";
    private String secretKey = "YOUR_API_SECRET";
    private String appId = "YOUR_APP_ID";//讯飞语音接口应用配置自己申请应用后填写

    /**
     * Shared by every session; only the final status in onMessage clears it, so an error code or a
     * stop leaves its entries for the next run.
     */
    private final Decoder decoder = new Decoder();

    private IAsrTaskListener listener = null;
    /**
     * Set by stop() and reset by start(); it ends the sender loop and tells onFailure that the
     * sender reports this end.
     */
    private volatile boolean stopped = false;
    /**
     * Set by onMessage once it has reported a result or an error code, so the sender's finally
     * block and onFailure do not report a second time.
     */
    private volatile boolean ended = false;
    /**
     * Handler(Callback) binds to the Looper of the constructing thread, so the task must be built
     * on a thread with a Looper, and listener callbacks run there.
     */
    private final Handler handler;


    /**
     * Rebuilds the running transcript from incremental results: each text goes into the slot of
     * its sequence number sn, and a text with pgs "rpl" first marks the slots rg[0] to rg[1]
     * deleted. Example: sn 1 "你" and sn 2 "好", then sn 3 with pgs rpl, rg [1,2] and text "您好",
     * leave only slot 3 visible, so toString gives "您好". The slots in an rg range must already
     * hold texts.
     */
    public static class Decoder
    {
        //解决讯飞返回识别数据格式化
        private AsrIflytekText[] texts;
        /**
         * Current length of texts; it starts at 10 and doubles in resize().
         */
        private int capacity = 10;

        public Decoder()
        {
            texts = new AsrIflytekText[capacity];
        }

        public synchronized void decode(AsrIflytekText text)
        {
            if (text != null)
            {
                // A sequence number at or past capacity grows the array once by doubling: sn 10
                // with capacity 10 gives capacity 20 before slot 10 is filled.
                if (text.getSn() >= capacity)
                {
                    resize();
                }

                if ("rpl".equals(text.getPgs()))
                {
                    for (int i = text.getRg()[0]; i <= text.getRg()[1]; i++)
                    {
                        texts[i].setDeleted(true);
                    }
                }

                // The new text is stored after the deletions, so a replacement whose range covers
                // its own sn still stays visible.
                texts[text.getSn()] = text;
            }
        }

        @Override
        public String toString()
        {
            // Joins the texts that are not deleted in slot order and skips empty slots, so a
            // decoder that has received nothing yields an empty string.
            StringBuilder sb = new StringBuilder();
            for (AsrIflytekText t : texts)
            {
                if (t != null && !t.isDeleted())
                {
                    sb.append(t.getText());
                }
            }
            return sb.toString();
        }

        /**
         * Doubles capacity and copies the oc old slots to the same indices, so each text keeps its
         * sn position.
         */
        public void resize()
        {
            int oc = capacity;
            capacity <<= 1;
            AsrIflytekText[] old = texts;
            texts = new AsrIflytekText[capacity];
            for (int i = 0; i < oc; i++)
            {
                texts[i] = old[i];
            }
        }

        /**
         * Clears every slot but keeps the grown capacity for the next session.
         */
        public void discard()
        {
            int i, len = texts.length;
            for (i = 0; i < len; i++)
            {
                texts[i] = null;
            }
        }
    }

    public LAsrIflytekTask()
    {
        handler = new Handler(this);

        try
        {
            //讯飞语音接口
            StringBuilder sb = new StringBuilder("");
            // Assembles the default endpoint that setUrl can replace; getUrl later takes only its
            // host and path.
            sb.append("ht").append("tps").append("://ia").append("t-ap").append("i.xfy").append("un.c").append("n/v").append("2/i").append("at");
            url = sb.toString();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Deletes in one pass every character in the class below. The class holds ASCII and full-width
     * punctuation, but also every ASCII letter and the space, so Latin words go too. Example: "你好,
     * OK 123。" becomes "你好123", because digits are not in the class.
     */
    private String removePunctuation(String str)
    {
        String reg = "[`qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]";
        return str.replaceAll(reg, "");
    }

    /**
     * Builds the signed URL: host, date and GET request line are joined with newlines and signed
     * with HMAC-SHA256 under secretKey. The Base64 signature is wrapped in an authorization
     * string, which is Base64 encoded again and sent as a query parameter along with the date and
     * the host.
     */
    private String getUrl(String hosturl, String appKey, String secretKey) throws Exception
    {
        URL url = new URL(hosturl);
        //时间
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        // GMT and Locale.US give English day and month names in the zone GMT; the same date string
        // is both signed and sent, so the two must stay identical.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        //拼接
        String signText = "host: " + url.getHost() + "\n" + "date: " + date + "\n" + "GET " + url.getPath() + " HTTP/1.1";
        //进行hmac-sha256加密
        Charset charset = Charset.forName("UTF-8");
        byte[] digest = LEncryptHelper.getInstance().HmacSha256Code(signText, secretKey, charset);
        //进行base64处理
        String sha = Base64.getEncoder().encodeToString(digest);
        //拼接
        String authorization = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"", appKey, "hmac-sha256", "host date request-line", sha);
        //最后再对整个进行base64处理生成最终url
        String authBase = Base64.getEncoder().encodeToString(authorization.getBytes(charset));
        // Only the host and path of hosturl are kept, so any query string in it is dropped;
        // start() later rewrites the https scheme to wss.
        String urlBase = HttpUrl.parse("https://" + url.getHost() + url.getPath()).newBuilder().
                addQueryParameter("authorization", authBase).
                addQueryParameter("date", date).
                addQueryParameter("host", url.getHost()).
                build().toString();
        return urlBase;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setAppKey(String appKey)
    {
        this.appKey = appKey;
    }

    public void setSecretKey(String secretKey)
    {
        this.secretKey = secretKey;
    }

    /**
     * Sent as common.app_id, and only in the first frame.
     */
    public void setAppid(String appId)
    {
        this.appId = appId;
    }

    /**
     * The sender reads up to 1280 bytes per pass and moves stat from 0 (first frame, carrying the
     * common and business blocks) to 1 (middle frames). Once read returns -1 it moves to 2, sends
     * a last frame with empty audio and returns.
     */
    @Override
    public void onOpen(final WebSocket webSocket, Response response)
    {
        super.onOpen(webSocket, response);

        FrameworkManager.getInstance().doTask(new Runnable(){
            @Override
            public void run()
            {
                byte[] frame = new byte[1280];
                int len = -1, stat = 0;
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(new File(audioFilePath));
                    JSONObject body;
                    JSONObject data;
                    JSONObject common;
                    // stop() ends this loop between frames; no last frame is sent then, and the
                    // finally block reports the stop.
                    while (!stopped)
                    {
                        len = fis.read(frame);
                        // End of file switches to the last-frame case within this same pass; len
                        // is -1 there but that case never reads it.
                        if (len == -1)
                        {
                            stat = 2;
                        }
                        switch (stat)
                        {
                            // Only the first frame carries common.app_id and the business
                            // settings; its data block also holds the first chunk of audio.
                            case 0:
                                //首帧(必须第一帧发送)
                                final JSONObject root = new JSONObject();
                                body = new JSONObject();
                                data = new JSONObject();
                                common = new JSONObject();
                                common.put("app_id", appId);
                                body.put("language", "zh_cn");
                                body.put("domain", "iat");
                                body.put("accent", "mandarin");
                                body.put("ptt", 0);
                                body.put("rlang", "zh-cn");
                                body.put("dwa", "wpgs");
                                data.put("status", 0);
                                data.put("format", "audio/L16;rate=8000");
                                data.put("encoding", "amr");
                                // Arrays.copyOf trims the buffer to the bytes actually read, so a
                                // short chunk is not padded with stale bytes from an earlier read.
                                data.put("audio", Base64.getEncoder().encodeToString(Arrays.copyOf(frame, len)));
                                root.put("common", common);
                                root.put("business", body);
                                root.put("data", data);
                                webSocket.send(root.toString());

                                // Every later chunk goes out as a middle frame.
                                stat = 1;
                                break;
                            case 1:
                                //中间帧音频
                                final JSONObject roots = new JSONObject();
                                data = new JSONObject();
                                data.put("status", 1);
                                data.put("format", "audio/L16;rate=8000");
                                data.put("encoding", "amr");
                                data.put("audio", Base64.getEncoder().encodeToString(Arrays.copyOf(frame, len)));
                                roots.put("data", data);
                                webSocket.send(roots.toString());
                                break;
                            case 2:
                                //最后一帧音频(必须最后一帧发送)
                                final JSONObject root2 = new JSONObject();
                                data = new JSONObject();
                                data.put("status", 2);
                                data.put("audio", "");
                                data.put("format", "audio/L16;rate=8000");
                                data.put("encoding", "amr");
                                root2.put("data", data);
                                webSocket.send(root2.toString());
                                // Returning skips the pause and the loop check; with stopped still
                                // false, the finally block reports nothing and the finish is left
                                // to onMessage.
                                return;
                        }
                        //模拟音频采样延时
                        Thread.sleep(40);
                    }
                }
                catch (Exception e)
                {
                    // A read, JSON or send error ends the sender with only a log; unless stop()
                    // was called, no finish is posted from here.
                    LogHelper.getInstance().e(getClass(), "Asr Iflytek error " + Log.getStackTraceString(e));
                }
                finally
                {
                    // Closing in finally releases the file on every exit, including the return
                    // after the last frame.
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException e)
                        {

                        }
                    }
                    // Only a stop posts here, and the message has no obj, so the listener receives
                    // null. A session that onMessage has ended was reported there instead.
                    if (stopped && !ended && handler != null)
                    {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    /**
     * A nonzero code is logged, the session ended, the socket closed and the listener told with null. Result
     * texts feed the decoder. Status 2 marks the final message: the joined text is filtered, the
     * decoder cleared, the socket closed with code 1000, and the text posted to the handler.
     */
    @Override
    public void onMessage(final WebSocket webSocket, final String text)
    {
        try
        {
            super.onMessage(webSocket, text);
            // Empty text frames are ignored.
            if (!TextUtils.isEmpty(text))
            {
                if (FrameworkManager.getInstance().getDebug())
                {
                    LogHelper.getInstance().e(getClass(), "Asr Iflytek " + text);
                }
                // If DeSerialize returns null, the message is only logged in debug and the session
                // stays open.
                final AsrIflytekResult result = LSerializeHelper.getInstance().DeSerialize(text, AsrIflytekResult.class);
                if (result != null)
                {
                    if (result.getCode()!=0)
                    {
                        LogHelper.getInstance().e(getClass(), "Asr Iflytek error code=" + result.getCode() 
                        + " error="+result.getMessage()+" sid="+result.getSid());
                        ended = true;
                        // 1000 is the WebSocket normal-closure code; ended is set first so the
                        // sender's finally block and onFailure skip their own report.
                        webSocket.close(1000, "");
                        if (handler != null)
                        {
                            handler.sendEmptyMessage(0);
                        }
                        return;
                    }

                    if (result.getData()!=null)
                    {
                        if (result.getData().getResult()!=null)
                        {
                            // decode ignores a null text.
                            this.decoder.decode(result.getData().getResult().getText());
                        }

                        // The final status can arrive in the same message as the last result, so
                        // decoding runs before this check.
                        if (result.getData().getStatus() == 2)
                        {
                            // The text is filtered before discard clears the slots; it can be
                            // empty if every character was removed.
                            String transcript = removePunctuation(decoder.toString());
                            this.decoder.discard();
                            ended = true;
                            webSocket.close(1000, "");
                            if (FrameworkManager.getInstance().getDebug())
                            {
                                LogHelper.getInstance().i(getClass(), "Asr Iflytek decoder " + transcript);
                            }
                            if (handler != null)
                            {
                                Message msg = handler.obtainMessage();
                                if (msg != null)
                                {
                                    msg.what = 0;
                                    msg.obj = transcript;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (FrameworkManager.getInstance().getDebug())
                    {
                        LogHelper.getInstance().e(getClass(), "Asr Iflytek DeSerialize error");
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception here is only logged, and no finish is posted for this message.
            LogHelper.getInstance().e(getClass(), "Asr Iflytek DeSerialize error " + Log.getStackTraceString(e));
        }
    }

    /**
     * Logs only in debug. Unless stop() caused it (the sender then reports the stop) or it follows
     * the end that onMessage reported, the listener is told with null.
     */
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response)
    {
        super.onFailure(webSocket, t, response);
        // A response is present when the failure came with an HTTP reply, such as a rejected
        // handshake; its body is read only in debug.
        if (response != null)
        {
            try
            {
                if (FrameworkManager.getInstance().getDebug())
                {
                    LogHelper.getInstance().e(getClass(), "Asr Iflytek onFailure error code=" + response.code() + " body=" + response.body().string());
                }
            }
            catch (IOException e)
            {

            }
        }
        if (!stopped && !ended && handler != null)
        {
            handler.sendEmptyMessage(0);
        }
    }


    @Override
    public void setListener(IAsrTaskListener l)
    {
        this.listener = l;
    }

    /**
     * These settings tell the caller to record AMR-NB through LMediaRecorder from the microphone
     * at 8000 Hz into a file, matching the encoding amr and rate=8000 declared in each frame.
     */
    @Override
    public int getAudioEncoder()
    {
        return MediaRecorder.AudioEncoder.AMR_NB;
    }

    @Override
    public int getAudioFormat()
    {
        return 0;
    }

    @Override
    public int getAudioSource()
    {

        return MediaRecorder.AudioSource.MIC;
    }

    @Override
    public int getChannelConfig()
    {

        return AudioFormat.CHANNEL_IN_DEFAULT;
    }

    @Override
    public int getOutputFormat()
    {

        return MediaRecorder.OutputFormat.AMR_NB;
    }

    @Override
    public boolean getRecordToFile()
    {

        return true;
    }

    @Override
    public String getRecorder()
    {
        return "LMediaRecorder";
    }

    @Override
    public int getSamplingRate()
    {

        return 8000;
    }

    /**
     * Does nothing: audio reaches this task only as the file named through audioFile().
     */
    @Override
    public void audioBytes(byte[] bytes, int len)
    {

    }

    /**
     * stopped is reset before connecting so the sender loop in onOpen runs. onAsrTaskStart fires
     * before signing, so it fires even when signing or connecting then fails. A signing failure is
     * swallowed; a failed connection reaches the listener through onFailure. audioFile must be set
     * before the socket opens.
     */
    @Override
    public synchronized void start()
    {
        try
        {
            this.stopped = false;
            this.ended = false;
            if (listener != null)
            {
                listener.onAsrTaskStart();
            }

            // Signing runs on every start so the signed date is current.
            String url = getUrl(this.url, this.appKey, this.secretKey);
            if (!TextUtils.isEmpty(url))
            {
                OkHttpClient client = new OkHttpClient.Builder().build();
                // OkHttp accepts ws and wss URLs; getUrl returns https, which becomes wss here.
                url = url.replace("http://", "ws://").replace("https://", "wss://");
                Request request = new Request.Builder().url(url).build();
                this.webSocket = client.newWebSocket(request, this);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * cancel() drops the socket at once without a close handshake, and OkHttp then calls
     * onFailure, which stays silent because stopped is already set.
     */
    @Override
    public void stop()
    {
        try
        {
            this.stopped = true;
            if (webSocket != null)
            {
                webSocket.cancel();
            }
        }
        catch (Exception e)
        {
            
        }
    }

    @Override
    public void audioFile(String path)
    {
        this.audioFilePath = path;
    }

    /**
     * The only message is what 0, and its obj is null after a stop, a failure or an error code.
     * Returning true marks the message as handled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        try
        {
            if (msg != null && msg.what == 0)
            {
                if (listener != null)
                {
                    listener.onAsrTaskFinish(msg.obj != null ? msg.obj.toString() : null);
                }
            }
        }
        catch (Exception e)
        {

        }
        return true;
    }
}
