/*
 * Contract for a network client bound to a server URL and a service name. It covers remote method
 * calls with typed results, plain URL requests with string parameters, downloads to memory, a file
 * or a stream, and file and bitmap uploads that return server text. It also exposes the session
 * id, cookies, proxy setup and queues for update, timeout and network tasks, with cancellation by
 * tag or of everything.
 */
package com.quarador.android;

import android.graphics.Bitmap;

import com.quarador.LEAP.Base.Util.ProcessHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.Proxy;
import java.util.List;
import java.util.Map;

public interface IClient {

	public void setServerUrl(String url);

	public String getServerUrl();

	public void setServiceName(String service);

	public String getServiceName();

	public void setProxy(Proxy proxy);

	public List<HttpCookie> getHttpCookies();

	public void reset();

	public void destroy();

	public String getsid();

	public void addUpdateTask(Runnable task);

	public void removeUpdateTask(Runnable task);

	public void addTimeoutTask(Runnable task);

	public void addNetTask(Runnable task);

	public void cancel(Object tag);

	public void cancelAll();

	/**
	 * T has no bound, so an implementation gets whatever client object the caller passes and has
	 * to cast it itself.
	 */
	public <T> void setHttpClient(T client);

	public boolean check();

	public void close();

	public String getName();

	public String call(String url);

	/**
	 * Arguments are varargs of one type P and the reply comes back as an instance of cls; the
	 * other overloads add a per-call service name and three long values named connect, read and
	 * write.
	 */
	public <P, T> T call(String method, Class<T> cls, P... args);

	public <P, T> T call(String service, String method, Class<T> cls, P... args);

	public <P, T> T call(long connect, long read, long write, String method, Class<T> cls, P... args);

	public <P, T> T call(long connect, long read, long write, String service, String method, Class<T> cls, P... args);

	public String call(String url, Map<String, String> params);

	public String call(long connect, long read, long write, String url, Map<String, String> params);

	/**
	 * Download overloads differ by destination: this one returns the content as bytes, the File
	 * ones return a success flag, and the longest ones also take progress handlers, an output
	 * stream and an EncryptType.
	 */
	public byte[] download(String url);

	public boolean download(String url, File file);

	public boolean download(String url, File file, ProcessHandler handler, LDownloadFileProgressHandler dHandler, OutputStream stream);

	public boolean download(String url, File file, ProcessHandler handler, LDownloadFileProgressHandler dHandler, OutputStream stream, EncryptType type);

	public String uploadFile(String url, File file);

	public String uploadFile(String url, File file, ProcessHandler handler);

	public String uploadFile(String url, File file, ProcessHandler handler, InputStream ins);

	public String uploadFile(String url, File file, ProcessHandler handler, InputStream ins, boolean flag);

	/**
	 * These upload overloads take no URL, only a params string beside the file.
	 */
	public String uploadFile(File file, String params);

	public String uploadFile(File file, String params, ProcessHandler handler);

	public String uploadFile(File file, String params, ProcessHandler handler, InputStream ins);

	public String uploadFile(File file, String params, ProcessHandler handler, InputStream ins, boolean flag);

	public String uploadBitmap(String url, Bitmap bitmap);

	public String uploadBitmap(String url, Bitmap bitmap, String name);

	public String uploadBitmap(String url, Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality, String params, ProcessHandler handler);

	public String uploadBitmap(Bitmap bitmap, String params);

	public String uploadBitmap(Bitmap bitmap, String params, ProcessHandler handler);

	public String uploadBitmap(Bitmap bitmap, String name, String params);

	public String uploadBitmap(Bitmap bitmap, String name, String params, ProcessHandler handler);

	public String uploadBitmap(Bitmap bitmap, String name, Bitmap.CompressFormat format, String params);

	public String uploadBitmap(Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality, String params);

	public String uploadBitmap(Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality, String params, ProcessHandler handler);
}
