/*
 * Stands in for the data server of com.quarador.mobile.loaddata (LoadDataManager4, MyRunnable):
 * form and multipart POSTs at /loaddata/{service}/query and the "bbt" URLs at /loaddata/bbt/{method},
 * answered as a JSON object whose "restate" is 1 (ok), 0 (error), -1 (logged out: the user logged in
 * from another session) or -2 (session timeout: no logged-in session). The session is the JSESSIONID
 * cookie. Users are in stubs/leap-data/loaddata/users.properties (userid=password,name); replies of
 * services are open/{service}.json (no login needed) and auth/{service}.json; uploadFile takes a
 * multipart file. A reply is gzipped when the request accepts gzip.
 */
package com.quarador.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class LoadDataHandler implements HttpHandler {

	public static final String PATH = "/loaddata/";
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	private final File _dir;
	private final Map<String, String> _sessions = new ConcurrentHashMap<>();
	private final Map<String, String> _users = new ConcurrentHashMap<>();

	public LoadDataHandler(File dir) {
		_dir = dir;
		Properties users = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(new File(dir, "users.properties")), StandardCharsets.UTF_8)) {
			users.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (String id : users.stringPropertyNames()) {
			_users.put(id, users.getProperty(id));
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(PATH.length());
		Map<String, String> form = new LinkedHashMap<>();
		Map<String, Integer> files = new LinkedHashMap<>();
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(new String(body, StandardCharsets.ISO_8859_1), type.substring(type.indexOf("boundary=") + 9), form, files);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), form);
			parseForm(ex.getRequestURI().getRawQuery(), form);
		}
		String service = null;
		if (path.startsWith("bbt/")) {
			service = path.substring(4);
			if (service.startsWith("bbt_login_iUserReg")) {
				_users.putIfAbsent(String.valueOf(form.get("userid")), form.get("password") + "," + form.get("name"));
			}
			if (service.startsWith("bbt_login_")) {
				service = "login";
			}
		} else if (path.endsWith("/query")) {
			service = path.substring(0, path.length() - 6);
		}
		String sid;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
		if (m.find() && _sessions.containsKey(m.group(1))) {
			sid = m.group(1);
		} else {
			sid = UUID.randomUUID().toString().replace("-", "");
			_sessions.put(sid, "");
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
		}
		String reply = service == null ? null : answer(service, sid, form, files);
		if (reply == null) {
			send(ex, 404, "no such service".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
				gz.write(out);
			}
			out = bo.toByteArray();
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
		send(ex, 200, out);
	}

	private String answer(String service, String sid, Map<String, String> form, Map<String, Integer> files) throws IOException {
		if ("login".equals(service)) {
			String user = _users.get(String.valueOf(form.get("userid")));
			if (user == null || !user.split(",", 2)[0].equals(form.get("password"))) {
				return "{\"restate\":\"0\",\"msg\":\"用户名或密码错误\"}";
			}
			for (Map.Entry<String, String> e : _sessions.entrySet()) {
				if (e.getValue().equals(form.get("userid"))) {
					e.setValue("-");
				}
			}
			_sessions.put(sid, form.get("userid"));
			return "{\"restate\":\"1\",\"userid\":" + quote(form.get("userid")) + ",\"name\":" + quote(user.split(",", 2)[1]) + "}";
		}
		File open = new File(_dir, "open/" + service + ".json");
		if (open.isFile()) {
			return withRestate("1", new String(Files.readAllBytes(open.toPath()), StandardCharsets.UTF_8));
		}
		File auth = new File(_dir, "auth/" + service + ".json");
		if (!auth.isFile() && !"uploadFile".equals(service)) {
			return null;
		}
		String user = _sessions.get(sid);
		if ("-".equals(user)) {
			return "{\"restate\":\"-1\",\"msg\":\"账号已在别处登录\"}";
		}
		if (user.isEmpty()) {
			return "{\"restate\":\"-2\",\"msg\":\"会话超时\"}";
		}
		if (auth.isFile()) {
			return withRestate("1", new String(Files.readAllBytes(auth.toPath()), StandardCharsets.UTF_8));
		}
		StringBuilder sb = new StringBuilder("{\"restate\":\"1\"");
		for (Map.Entry<String, Integer> e : files.entrySet()) {
			sb.append(",\"fileName\":").append(quote(e.getKey())).append(",\"fileSize\":\"").append(e.getValue()).append('"');
		}
		for (Map.Entry<String, String> e : form.entrySet()) {
			sb.append(',').append(quote(e.getKey())).append(':').append(quote(e.getValue()));
		}
		return sb.append('}').toString();
	}

	private static String withRestate(String restate, String json) {
		String rest = json.trim().substring(1).trim();
		return "{\"restate\":\"" + restate + "\"" + (rest.startsWith("}") ? "" : ",") + rest;
	}

	private static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void parseForm(String s, Map<String, String> form) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
	}

	private static void parseMultipart(String s, String boundary, Map<String, String> form, Map<String, Integer> files) {
		for (String part : s.split("--" + Pattern.quote(boundary))) {
			int i = part.indexOf("\r\n\r\n");
			if (i < 0) {
				continue;
			}
			String head = part.substring(0, i);
			String content = part.substring(i + 4, part.length() - 2);
			Matcher name = NAME.matcher(head);
			Matcher filename = FILENAME.matcher(head);
			if (filename.find()) {
				files.put(new String(filename.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), content.length());
			} else if (name.find()) {
				form.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = is.read(buffer)) != -1) {
			bo.write(buffer, 0, length);
		}
		return bo.toByteArray();
	}

	private static void send(HttpExchange ex, int code, byte[] out) throws IOException {
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
