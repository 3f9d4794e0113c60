// Stand-in for the iFlytek IAT dictation service (wss://HOST/v2/iat). It listens with TLS on 127.0.0.1:443
// (certificate in stubs/asr-data/asr.p12), checks the signed URL with the key and secret it shares with the
// caller, reads the status 0/1/2 audio frames and answers in the service's JSON form. It has no recogniser:
// the "audio" it reads is UTF-8 text, and that text is the transcript, sent slot by slot (apd, then rpl).
package com.quarador.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.internal.ws.WebSocketProtocol;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class AsrServer {
    public static final String KEYSTORE = "stubs/asr-data/asr.p12";
    public static final String PASSWORD = "asrstub";

    private final String _apiKey;
    private final String _apiSecret;
    private ServerSocket _server;

    public AsrServer(String apiKey, String apiSecret) {
        _apiKey = apiKey;
        _apiSecret = apiSecret;
    }

    public void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        _server = ctx.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!_server.isClosed()) {
                try {
                    Socket s = _server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            _server.close();
        } catch (Exception e) {
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedSource source = Okio.buffer(Okio.source(socket));
            BufferedSink sink = Okio.buffer(Okio.sink(socket));
            String target = source.readUtf8LineStrict().split(" ")[1];
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = source.readUtf8LineStrict()).isEmpty(); ) {
                int i = line.indexOf(':');
                headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
            }
            HttpUrl url = HttpUrl.parse("https://127.0.0.1" + target);
            if (!signed(url, headers.get("host"))) {
                String body = "{\"message\":\"HMAC signature does not match\"}";
                sink.writeUtf8("HTTP/1.1 401 Unauthorized\r\nContent-Type: application/json\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body);
                sink.flush();
                socket.close();
                return;
            }
            sink.writeUtf8("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + WebSocketProtocol.acceptHeader(headers.get("sec-websocket-key")) + "\r\n\r\n");
            sink.flush();
            RealWebSocket ws = new RealWebSocket(new Request.Builder().url(url).build(), new Session(), new SecureRandom(), 0);
            ws.initReaderAndWriter("AsrServer", new RealWebSocket.Streams(false, source, sink) {
                @Override
                public void close() throws IOException {
                    socket.close();
                }
            });
            ws.loopReader();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException e1) {
            }
        }
    }

    // The service's rule: HMAC-SHA256 with the secret over "host: H\ndate: D\nGET PATH HTTP/1.1", Base64,
    // inside the Base64 authorization string with the api key.
    private boolean signed(HttpUrl url, String hostHeader) {
        try {
            String host = url.queryParameter("host");
            String date = url.queryParameter("date");
            String sign = "host: " + host + "\ndate: " + date + "\nGET " + url.encodedPath() + " HTTP/1.1";
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(_apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String sig = Base64.getEncoder().encodeToString(mac.doFinal(sign.getBytes(StandardCharsets.UTF_8)));
            String auth = new String(Base64.getDecoder().decode(url.queryParameter("authorization")), StandardCharsets.UTF_8);
            return host.equals(hostHeader) && auth.equals(String.format(
                    "api_key=\"%s\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"%s\"", _apiKey, sig));
        } catch (Exception e) {
            return false;
        }
    }

    // One session: each audio frame adds a slot; the first is appended (apd), later ones replace the slots
    // before them (rpl) with the whole text so far; status 2 ends with the full text.
    private static class Session extends WebSocketListener {
        private final ByteArrayOutputStream _audio = new ByteArrayOutputStream();
        private int _sn = 0;

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                JSONObject data = new JSONObject(text).getJSONObject("data");
                int status = data.getInt("status");
                byte[] chunk = Base64.getDecoder().decode(data.optString("audio", ""));
                _audio.write(chunk);
                if (status == 2 || chunk.length > 0) {
                    _sn++;
                    JSONObject result = new JSONObject().put("sn", _sn).put("ls", status == 2).put("bg", 0).put("ed", 0)
                            .put("pgs", _sn == 1 ? "apd" : "rpl").put("rg", new JSONArray().put(1).put(Math.max(1, _sn - 1)))
                            .put("ws", new JSONArray().put(new JSONObject().put("bg", 0).put("cw", new JSONArray()
                                    .put(new JSONObject().put("sc", 0).put("w", new String(_audio.toByteArray(), StandardCharsets.UTF_8))))));
                    ws.send(new JSONObject().put("code", 0).put("message", "success").put("sid", "iat" + Long.toHexString(System.nanoTime()))
                            .put("data", new JSONObject().put("status", status == 2 ? 2 : 1).put("result", result)).toString());
                }
            } catch (Exception e) {
                ws.send("{\"code\":10160,\"message\":\"parse request json error\",\"sid\":\"\"}");
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }
    }
}
