/*
 * Sends form-encoded RPC calls, uploads and downloads through one lazily built, pooled Apache
 * HttpClient, and turns RPC replies into typed objects. Each typed RPC call first gets a cached
 * session id from getsid, then builds its form in buildServiceFormEntity and posts it through
 * postForm. postForm reads response headers to decide whether to run the registered timeout,
 * update or network task lists, and returns text only for a 200 response. Uploads and downloads
 * follow one pattern: set timeouts on the shared client, register the request with a cancel tag in
 * requests, execute, and in finally close gzip streams, unregister and abort. Failures come back
 * as null or false, plus handler callbacks for file downloads, rather than as exceptions.
 */
package com.quarador.LEAP.Base.Service;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.quarador.LEAP.Base.Net.Escape;
import com.quarador.LEAP.Base.RPC.JSONRPCResult;
import com.quarador.LEAP.Base.Util.GzipHttpResponseInterceptor;
import com.quarador.LEAP.Base.Util.ProcessHandler;
import com.quarador.LEAP.Base.Util.StringUtils;
import com.quarador.LEAP.Base.Util.UploadBitmapEntity;
import com.quarador.LEAP.Base.Util.UploadFileEntity;
import com.quarador.android.EncryptType;
import com.quarador.android.FrameworkManager;
import com.quarador.android.IClient;
import com.quarador.android.LDownloadFileProgressHandler;
import com.quarador.android.LEncryptHelper;
import com.quarador.android.LNetHelper;
import com.quarador.android.LPingHelper;
import com.quarador.android.LSerializeHelper;
import com.quarador.android.LogHelper;
import com.quarador.android.LogSubType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.HttpCookie;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * Each instance keeps its own client, session id, task lists and error flags, so two instances
 * share neither cookies nor sessions.
 */
public class LEAPServiceClient	implements IClient
{
	/**
	 * Used to encode outgoing forms, as the client's content charset, and to decode response text.
	 */
	private final String		charset			= "UTF-8";
	private DefaultHttpClient	httpClient		= null;
	private String				sessionId		= null;
	private String				serverUrl		= null;
	/**
	 * Sent as both the service and callService form fields by the call overloads that take no
	 * service argument.
	 */
	private String				serviceName		= "leap";
	/**
	 * The three timeouts are milliseconds; connManagerTimeout sets the pool wait only when the
	 * client is built, and the call overloads also use it as a floor on the socket timeout.
	 */
	private int					connectTimeout	= 10000;
	private int					socketTimeout	= 5000;
	private int					connManagerTimeout = 5000;
	/**
	 * Set by the first response carrying the 599 message code and cleared by the next 200, so
	 * update tasks run once per maintenance period, not once per request.
	 */
	private boolean				serverMaintenance = false;
	/**
	 * Set when an error header first arrives and cleared by the next 200, so timeout tasks run
	 * once per failure period.
	 */
	private boolean				errorReported = false;
	/**
	 * The add methods skip null and already present tasks; updateTasks run on maintenance,
	 * timeoutTasks on error headers, netTasks each time a form post throws.
	 */
	private final List<Runnable>	updateTasks		= new ArrayList<Runnable>();
	private final List<Runnable>	timeoutTasks	= new ArrayList<Runnable>();
	private final List<Runnable>	netTasks		= new ArrayList<Runnable>();
	/**
	 * Running requests with their cancel tag: the method name or url, the File or the Bitmap.
	 */
	private final Map<HttpRequestBase, Object>	requests	= Collections.synchronizedMap(new HashMap<HttpRequestBase, Object>());
	
	public LEAPServiceClient(String serverUrl)
	{
		this.serverUrl = serverUrl;
	}
	
	/**
	 * Synchronized so concurrent first requests build only one client; if creation fails the field
	 * stays null, every caller treats null as failure, and the next call tries again.
	 */
	private synchronized DefaultHttpClient getHttpClient()
	{
		if (null == this.httpClient)
		{
			this.httpClient = this.createHttpClient();
		}
		return this.httpClient;
	}
	
	/**
	 * Builds a thread-safe pooled client allowing 100 connections in total and 50 per route, with
	 * http on port 80 and https on port 443; any exception during setup returns null instead of
	 * throwing.
	 */
	private DefaultHttpClient createHttpClient()
	{
		DefaultHttpClient httpClient = null;
		
		try
		{
			// 设置组件参数, HTTP协议的版本
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			
			HttpProtocolParams.setContentCharset(params, this.charset); // 设置内容字符集
			HttpProtocolParams.setUseExpectContinue(params, true);
			// 设置用户代理
			HttpProtocolParams
				.setUserAgent(params, "Mozilla/5.0 (LEAP; Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER
						+ "; " + Build.BRAND + " " + Build.MODEL + "; " + Build.DISPLAY + ") LEAP/6.0");
			// 连接管理器最大连接数
			ConnManagerParams.setMaxTotalConnections(params, 100);
			// 设置每条路由的基础连接数
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(50);
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
			// 从连接池获取连接的超时
			ConnManagerParams.setTimeout(params, this.connManagerTimeout);
			HttpConnectionParams.setConnectionTimeout(params, this.connectTimeout);
			HttpConnectionParams.setSoTimeout(params, this.socketTimeout);
			
			// 设置 HttpClient 支持 HTTP 和 HTTPS 两种模式
			SchemeRegistry schReg = new SchemeRegistry();
			PlainSocketFactory psf = PlainSocketFactory.getSocketFactory();
			schReg.register(new Scheme("http", psf, 80));
			SSLSocketFactory sslSocket = SSLSocketFactory.getSocketFactory();
			schReg.register(new Scheme("https", sslSocket, 443));
			
			// 使用线程安全的连接管理来创建HttpClient
			ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			httpClient = new DefaultHttpClient(conMgr, params);
			httpClient.getConnectionManager().closeIdleConnections(6000, TimeUnit.MILLISECONDS);
			// Adds gzip only when the request has no Accept-Encoding header yet, so an explicit
			// header set by a caller is kept.
			httpClient.addRequestInterceptor(new HttpRequestInterceptor()
			{
				@Override
				public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException
				{
					if (request != null)
					{
						if (!request.containsHeader("Accept-Encoding"))
						{
							request.addHeader("Accept-Encoding", "gzip");
						}
					}
				}
			});
			
			// The gzip interceptor is found again by closeGzipStreams, which closes its stream
			// after each request.
			httpClient.addResponseInterceptor(new GzipHttpResponseInterceptor());
		}
		catch (Exception e)
		{
			return null;
		}
		return httpClient;
	}
	
	/**
	 * Logs only when FrameworkManager reports debug mode; any failure while logging is ignored so
	 * it can't affect the request.
	 */
	private void logResponseHeaders(String service, HttpResponse resp)
	{
		try
		{
			if (null != resp && FrameworkManager.getInstance().getDebug())
			{
				Header[] hds = resp.getAllHeaders();
				if (null != hds)
				{
					LogHelper.getInstance().i(this.getClass(), "-----------------" + service + " headers-----------------");
					for (int i = 0; i < hds.length; i++)
					{
						LogHelper.getInstance().i(this.getClass(), hds[i].getName() + ": " + hds[i].getValue());
					}
					LogHelper.getInstance().i(this.getClass(), "----------------------------------");
				}
			}
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Tasks run on the calling request thread in the order they were added; the catch wraps the
	 * whole loop, so an exception in one task skips the ones after it.
	 */
	private void runUpdateTasks()
	{
		try
		{
			if (null != this.updateTasks)
			{
				for (Runnable r : this.updateTasks)
				{
					r.run();
				}
			}
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Same rules as runUpdateTasks: added order, caller's thread, and a throwing task stops the
	 * rest.
	 */
	private void runNetTasks()
	{
		try
		{
			if (null != this.netTasks)
			{
				for (Runnable r : this.netTasks)
				{
					r.run();
				}
			}
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Same rules as runUpdateTasks: added order, caller's thread, and a throwing task stops the
	 * rest.
	 */
	private void runTimeoutTasks()
	{
		try
		{
			if (null != this.timeoutTasks)
			{
				for (Runnable r : this.timeoutTasks)
				{
					r.run();
				}
			}
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Walks every response interceptor on the given client and closes the stream of each gzip one;
	 * it is called in every finally block, after success and after failure.
	 */
	private void closeGzipStreams(DefaultHttpClient httpClient)
	{
		if (null != httpClient)
		{
			try
			{
				int count = httpClient.getResponseInterceptorCount();
				for (int i = 0; i < count; i++)
				{
					HttpResponseInterceptor item = httpClient.getResponseInterceptor(i);
					if (null != item && item instanceof GzipHttpResponseInterceptor)
					{
						 ((GzipHttpResponseInterceptor)item).closeInputStream();
					}
				}
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Decodes an entity to text using charset; it serves both response bodies and debug logging of
	 * outgoing forms, returns null for a null entity, a read error or a length above
	 * Integer.MAX_VALUE, and always closes the stream it opened.
	 */
	private String readEntityString(HttpEntity entity)
	{
		String ret = null;
		if (null != entity)
		{
			InputStream inputStream = null;
			try
			{
				if (entity.getContentLength() > Integer.MAX_VALUE)
				{
					LogHelper.getInstance().e("HttpEntity error: ContentLength greater than Integer.MAX_VALUE");
					return ret;
				}
				int length = (int)entity.getContentLength();
				// An unknown length comes back as -1, so the buffer starts at 4096 chars and grows
				// as needed; a known length of 300 starts it at exactly 300.
				if (-1 >= length)
				{
					length = 4096;
				}
				inputStream = entity.getContent();
				if (null != inputStream)
				{
					Reader reader = new InputStreamReader(inputStream, Charset.forName(this.charset));
					CharArrayBuffer buffer = new CharArrayBuffer(length);
					char[] tmp = new char[1024];
					int l;
					// Reads 1024 chars at a time until the reader signals end of stream with -1.
					while ((l = reader.read(tmp)) != -1)
					{
						buffer.append(tmp, 0, l);
					}
					ret = buffer.toString();
				}
			}
			catch (Exception e)
			{
				LogHelper.getInstance().e("HttpEntity error: " + e.getMessage());
			}
			finally
			{
				if (null != inputStream)
				{
					try
					{
						inputStream.close();
						inputStream = null;
					}
					catch (IOException e)
					{}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Turns each map entry into one form field in the map's iteration order, encoded with charset;
	 * a null map gives a null entity, which postForm sends as a POST with no body.
	 */
	private UrlEncodedFormEntity buildFormEntity(final Map<String, String> args)
	{
		UrlEncodedFormEntity result = null;
		try
		{
			if (null != args)
			{
				List<BasicNameValuePair> sendArgs = new ArrayList<BasicNameValuePair>();
				Iterator<String> ps = args.keySet().iterator();
				while (ps.hasNext())
				{
					String k = ps.next();
					sendArgs.add(new BasicNameValuePair(k, args.get(k)));
				}
				result = new UrlEncodedFormEntity(sendArgs, this.charset);
			}
		}
		catch (Exception e)
		{}
		return result;
	}
	
	/**
	 * Returns null unless both service and methodName are non-empty; call(String uri) relies on
	 * this to send a POST without a body. Arguments keep their positions, and a null argument
	 * stays null in the array.
	 */
	private <T> UrlEncodedFormEntity buildServiceFormEntity(final String service, final String methodName, final T... args)
	{
		UrlEncodedFormEntity result = null;
		try
		{
			if (!TextUtils.isEmpty(service) && !TextUtils.isEmpty(methodName))
			{
				// The service name goes into both service and callService, and returnJSON is
				// always "true".
				Map<String, String> sendArgs = new ArrayMap<String, String>();
				sendArgs.put("service", service);
				sendArgs.put("callService", service);
				sendArgs.put("returnJSON", "true");
				sendArgs.put("method", methodName);
				// With no arguments the requestData field is left out, so a zero-argument method
				// sends only the four fixed fields.
				if (null != args && 0 < args.length)
				{
					String[] params = new String[args.length];
					for (int i = 0; i < args.length; i++)
					{
						T arg = args[i];
						if (null != arg)
						{
							// Strings, numbers and booleans are sent as their plain text, e.g. 42
							// becomes "42" and true becomes "true".
							if (arg instanceof String)
							{
								params[i] = args[i].toString();
							}
							else if (arg instanceof Integer)
							{
								params[i] = String.valueOf(arg);
							}
							else if (arg instanceof Long)
							{
								params[i] = String.valueOf(arg);
							}
							else if (arg instanceof Number)
							{
								params[i] = String.valueOf(arg);
							}
							else if (arg instanceof Boolean)
							{
								params[i] = String.valueOf(arg);
							}
							else if (arg instanceof BigDecimal)
							{
								params[i] = String.valueOf(arg);
							}
							else
							{
								// Any other object is serialized to text first, so the array holds
								// its serialized string rather than a nested structure.
								params[i] = LSerializeHelper.getInstance().Serialize(arg);
							}
						}
					}
					// The whole string array is serialized, passed through Escape.escape and
					// URL-encoded here, then URL-encoded again by the form entity, so the value on
					// the wire is encoded twice.
					sendArgs.put("requestData",
							URLEncoder.encode(Escape.escape(LSerializeHelper.getInstance().Serialize(params)), "UTF-8"));
				}
				// An exception anywhere above leaves result null, which postForm treats as a post
				// with no body.
				result = this.buildFormEntity(sendArgs);
			}
		}
		catch (Exception e)
		{}
		return result;
	}
	
	/**
	 * Returns the body text of a 200 response and null in every other case: no network, empty uri,
	 * no client, an error or maintenance header, another status code, or an exception. tag is the
	 * key cancel(Object) compares against.
	 */
	private String postForm(int conTimeout, int socketTimeout, String uri, UrlEncodedFormEntity formEntity, Object tag)
	{
		String result = null;
		DefaultHttpClient httpClient = null;
		HttpResponse response = null;
		HttpPost httpPost = null;
		HttpEntity entity = null;
		
		try
		{
			// A net state of 0 returns before the request is registered, so no task list runs and
			// nothing needs cleanup.
			if (LNetHelper.getInstance().getNetState() == 0)
			{
				return result;
			}
			if (TextUtils.isEmpty(uri))
			{
				return result;
			}
			if (FrameworkManager.getInstance().getDebug())
			{
				// Form entities hold their content in memory and can be read again, so reading one
				// for the log leaves the body intact for sending.
				LogHelper.getInstance().i(this.getClass(), "request: " + uri + " " + (null != formEntity ? this.readEntityString(formEntity) : ""));
			}
			
			// 创建HttpPost对象
			httpPost = new HttpPost(uri);
			// Registered before the client is fetched, so an early return still reaches the
			// finally block, which removes it again.
			this.requests.put(httpPost, tag);
			httpClient = this.getHttpClient();
			if (null == httpClient)
			{
				return result;
			}

			// Timeouts are written onto the shared client's params, not onto the request, so each
			// request path sets them again before executing.
			HttpParams params = httpClient.getParams();
			if (null != params)
			{
				params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, conTimeout);
				params.setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout);
			}
			if (null != formEntity)
			{
				httpPost.setEntity(formEntity);
			}
			// The two timestamps frame the round trip used for the ServerTime997 offset below.
			long r997Start = System.currentTimeMillis();
			response = httpClient.execute(httpPost);
			long r997End = System.currentTimeMillis();
			if (null == response)
			{
				return result;
			}
			this.logResponseHeaders("call", response);
			Header error = response.getFirstHeader("error");
			
			// An error header of exactly "-1" runs the timeout tasks once, until a later 200
			// clears errorReported, and returns null even when the status is 200.
			if (null != error && !TextUtils.isEmpty(error.getValue()) && "-1".equals(error.getValue()))
			{
				// connect timeout or error
				if (!this.errorReported)
				{
					this.errorReported = true;
					this.runTimeoutTasks();
				}
				return result;
			}
			
			// error lrs-lasterrorcode
			Header lrsLastErrorCode1 = response.getFirstHeader("lrs-lasterrorcode");
			// Both spellings of the last-error-code header are checked, and the values 88888 and
			// -1 are treated like the error header above.
			if (null != lrsLastErrorCode1 && !TextUtils.isEmpty(lrsLastErrorCode1.getValue())
					&& (("88888".equals(lrsLastErrorCode1.getValue()) || "-1".equals(lrsLastErrorCode1.getValue()))))
			{
				if (!this.errorReported)
				{
					this.errorReported = true;
					this.runTimeoutTasks();
				}
				return result;
			}
			Header lrsLastErrorCode2 = response.getFirstHeader("lrslasterrorcode");
			if (null != lrsLastErrorCode2 && !TextUtils.isEmpty(lrsLastErrorCode2.getValue())
					&& (("88888".equals(lrsLastErrorCode2.getValue()) || "-1".equals(lrsLastErrorCode2.getValue()))))
			{
				if (!this.errorReported)
				{
					this.errorReported = true;
					this.runTimeoutTasks();
				}
				return result;
			}
			Header lrMsgCode = response.getFirstHeader("lr_msg_code");
			// The 599 code runs update tasks only on the first occurrence; while serverMaintenance
			// is set, later 599 responses fall through to the status check.
			if (null != lrMsgCode && null != lrMsgCode.getValue() && "599".equals(lrMsgCode.getValue()) && !this.serverMaintenance)
			{
				// Server maintenance
				this.serverMaintenance = true;
				this.runUpdateTasks();
				return result;
			}

			// serverTime997
			Header serverTime997 = response.getFirstHeader("ServerTime997");
			// The offset assumes the server stamped its time halfway through the round trip: start
			// 1000, end 1200, server 1050 gives a half trip of 100 and an interval of 1200 - (1050
			// + 100) = 50.
			if (null != serverTime997 && !TextUtils.isEmpty(serverTime997.getValue()))
			{
				long st = 0;
				try
				{
					// A value that isn't a number falls back to 0, and the offset is then left
					// unchanged.
					st = Long.valueOf(serverTime997.getValue());
				}
				catch (Exception e)
				{
					st = 0;
				}
				if (0 < st)
				{
					long r997Time = (r997End - r997Start) / 2;
					FrameworkManager.getInstance().setServerTimeInterval(r997End - (st + r997Time));
				}
			}
			
			StatusLine sl = response.getStatusLine();
			// Only a 200 clears both flags and reads the body; any other status returns null
			// without running a task list.
			if (null != sl && 200 == sl.getStatusCode())
			{
				this.serverMaintenance = false;
				this.errorReported = false;
				LPingHelper.getInstance().finish();
				entity = response.getEntity();
				result = (null != entity ? this.readEntityString(entity) : null);
			}
		}
		catch (Exception e)
		{
			// Unlike the header cases, network tasks run on every exception, with no flag limiting
			// them, and the error is logged both to the class log and to the request log.
			this.runNetTasks();
			LogHelper
				.getInstance()
				.e(this.getClass(),
						"call error: " + (!TextUtils.isEmpty(uri) ? uri + " " : "") + this.readEntityString(formEntity) + "  "
								+ Log.getStackTraceString(e));
			LogHelper
				.getInstance()
				.e(LogSubType.REQUEST,
						"call error: " + (!TextUtils.isEmpty(uri) ? uri + " " : "") + this.readEntityString(formEntity) + "  "
								+ Log.getStackTraceString(e));
		}
		finally
		{
			// Gzip streams and the entity stream are closed before the request is unregistered and
			// aborted.
			this.closeGzipStreams(httpClient);
			if (null != entity)
			{
				try
				{
					if (null != entity.getContent())
					{
						entity.getContent().close();
					}
				}
				catch (Exception e)
				{}
			}
			// Aborting in finally also releases the connection on early returns that never read
			// the body.
			this.requests.remove(httpPost);
			if (null != httpPost)
				httpPost.abort();
			httpPost = null;
		}
		return result;
	}
	
	/**
	 * The cancel tag is the method name, or the uri when method is null, as it is for the bodiless
	 * call(String uri).
	 */
	private <P> String postService(int conTimeout, int socketTimeout, final String uri, final String service, final String method, P... args)
	{
		UrlEncodedFormEntity formEntity = this.buildServiceFormEntity(service, method, args);
		return this.postForm(conTimeout, socketTimeout, uri, formEntity, null != method ? method : uri);
	}
	
	/**
	 * Only a DefaultHttpClient replaces the lazily built client; anything else, including null, is
	 * ignored, and later requests use the given client's own params, interceptors and cookie
	 * store.
	 */
	@Override
	public <T> void setHttpClient(T client)
	{
		try
		{
			if (null != client && client instanceof DefaultHttpClient)
			{
				this.httpClient = (DefaultHttpClient)client;
			}
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Clearing leaves the flags as they are, so a maintenance period already in progress stays
	 * marked.
	 */
	public void clearUpdateTask()
	{
		try
		{
			if (null != this.updateTasks)
			{
				this.updateTasks.clear();
			}
		}
		catch (Exception e)
		{}
	}
	
	@Override
	public void removeUpdateTask(Runnable task)
	{
		try
		{
			if (null != this.updateTasks && null != task && this.updateTasks.contains(task))
			{
				this.updateTasks.remove(task);
			}
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Duplicates are judged by equals, so adding the same Runnable twice keeps one entry and it
	 * runs once.
	 */
	@Override
	public void addUpdateTask(Runnable task)
	{
		try
		{
			if (null != this.updateTasks && null != task && !this.updateTasks.contains(task))
			{
				this.updateTasks.add(task);
			}
		}
		catch (Exception e)
		{}
	}
	
	public void clearTimeoutTask()
	{
		try
		{
			if (null != this.timeoutTasks)
			{
				this.timeoutTasks.clear();
			}
		}
		catch (Exception e)
		{}
	}
	
	@Override
	public void addTimeoutTask(Runnable task)
	{
		try
		{
			if (null != this.timeoutTasks && null != task && !this.timeoutTasks.contains(task))
			{
				this.timeoutTasks.add(task);
			}
		}
		catch (Exception e)
		{}
	}
	
	public void clearNetTask()
	{
		try
		{
			if (null != netTasks)
			{
				netTasks.clear();
			}
		}
		catch (Exception e)
		{}
	}
	
	@Override
	public void addNetTask(Runnable task)
	{
		try
		{
			if (null != netTasks && null != task && !netTasks.contains(task))
			{
				netTasks.add(task);
			}
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Reads the field directly instead of calling getHttpClient, so before the first request it
	 * returns null rather than building a client.
	 */
	@Override
	public List<HttpCookie> getHttpCookies()
	{
		try
		{
			if (null != this.httpClient)
			{
				CookieStore cookieStore = this.httpClient.getCookieStore();
				if (null != cookieStore)
				{
					List<Cookie> list = cookieStore.getCookies();
					if (null != list)
					{
						List<HttpCookie> cps = new ArrayList<HttpCookie>();
						for (int i = 0; i < list.size(); i++)
						{
							Cookie cookie = list.get(i);
							if (null != cookie)
							{
								HttpCookie c = new HttpCookie(cookie.getName(), cookie.getValue());
								c.setPath(cookie.getPath());
								c.setDomain(cookie.getDomain());
								c.setComment(cookie.getComment());
								c.setCommentURL(cookie.getCommentURL());
								c.setVersion(cookie.getVersion());
								Date expiryDate = cookie.getExpiryDate();
								if (null != expiryDate)
								{
									// Expiry becomes a remaining lifetime in whole seconds: a
									// cookie expiring 90 000 ms from now gets max age 90, and an
									// expired one gets a negative value.
									c.setMaxAge((expiryDate.getTime() - System.currentTimeMillis()) / 1000L);
								}
								int[] ports = cookie.getPorts();
								if (null != ports && 0 < ports.length)
								{
									// Ports become a bracketed list such as "[80, 443]".
									c.setPortlist(Arrays.toString(ports));
								}
								cps.add(c);
							}
						}
						return cps;
					}
				}
			}
		}
		catch (Exception e)
		{}
		return null;
	}
	
	/**
	 * The cached session id is kept; only reset or destroy makes getsid fetch a new one.
	 */
	@Override
	public void setServerUrl(String value)
	{
		this.serverUrl = value;
	}
	
	@Override
	public String getServerUrl()
	{
		return this.serverUrl;
	}
	
	@Override
	public void setServiceName(String value)
	{
		this.serviceName = value;
	}
	
	@Override
	public String getServiceName()
	{
		return this.serviceName;
	}
	
	/**
	 * Returns the cached session id when present; otherwise it asks the server with a bodiless
	 * type=997 request and retries up to four more times, 500 ms apart, while the total elapsed
	 * time stays below connectTimeout. Being synchronized, concurrent callers wait for one fetch
	 * instead of starting their own.
	 */
	@Override
	public synchronized String getsid()
	{
		try
		{
			if (!TextUtils.isEmpty(this.sessionId))
			{
				return this.sessionId;
			}
			long startTime = System.currentTimeMillis();
			// The _z value is four hex characters from a fresh UUID, so consecutive URLs differ.
			this.sessionId = this.call(new StringBuilder(String.valueOf(this.serverUrl)).append("LEAP/Service/RPC/RPC.DO?type=997&_z=").append(UUID.randomUUID().toString().replaceAll("-", "").substring(0, 4)).toString());
			if (TextUtils.isEmpty(this.sessionId))
			{
				// With connectTimeout 10000, a first attempt that took 10 500 ms returns null at
				// once without retrying.
				if (System.currentTimeMillis() - startTime >= this.connectTimeout)
				{
					return null;
				}
				// At most five requests in all; each retry stops early once a non-empty id arrives
				// or the time budget runs out.
				for (int i = 0; i < 4; i++)
				{
					Thread.sleep(500);
					this.sessionId = this.call(new StringBuilder(String.valueOf(this.serverUrl)).append("LEAP/Service/RPC/RPC.DO?type=997&_z=").append(UUID.randomUUID().toString().replaceAll("-", "").substring(0, 4)).toString());
					if (!TextUtils.isEmpty(this.sessionId))
					{
						break;
					}
					if (System.currentTimeMillis() - startTime >= this.connectTimeout)
					{
						return null;
					}
				}
			}
		}
		catch (Exception e)
		{
			// An interrupted sleep or other exception is logged and whatever sessionId then holds
			// is returned.
			LogHelper.getInstance().e(this.getClass(), "getsid error: " + Log.getStackTraceString(e));
		}
		return this.sessionId;
	}
	
	@Override
	public void reset()
	{
		// Only clears the id; the next getsid fetches a new one.
		this.sessionId = null;
	}
	
	@Override
	public void destroy()
	{
		// Leaves the HTTP client and its cookies in place and sends no close request to the
		// server.
		this.reset();
		this.clearNetTask();
		this.clearTimeoutTask();
		this.clearUpdateTask();
	}
	
	/**
	 * Returns true for any status below 500, so a 404 still counts as reachable; this request is
	 * not registered in requests, so cancel and cancelAll can't abort it.
	 */
	@Override
	public boolean check()
	{
		DefaultHttpClient httpClient = null;
		HttpResponse response = null;
		HttpPost httpPost = null;
		
		try
		{
			if (LNetHelper.getInstance().getNetState() == 0)
			{
				return false;
			}
			httpClient = this.getHttpClient();
			if (null == httpClient)
			{
				return false;
			}
			HttpParams params = httpClient.getParams();
			if (null != params)
			{
				// These short timeouts stay on the shared params until the next request writes its
				// own.
				params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2000);
				params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 1000);
			}
			httpPost = new HttpPost(new StringBuilder(String.valueOf(this.serverUrl)).append("health").toString());
			response = httpClient.execute(httpPost);
			if (null == response)
			{
				return false;
			}
			StatusLine sl = response.getStatusLine();
			if (null != sl && 500 > sl.getStatusCode())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			this.closeGzipStreams(httpClient);
			if (null != httpPost)
				httpPost.abort();
			httpPost = null;
		}
		return false;
	}
	
	/**
	 * Used by getsid and close; returns the body of a 200 response or null.
	 */
	@Override
	public String call(String uri)
	{
		// service and method are null, so buildServiceFormEntity yields no entity and the POST
		// has no body.
		return this.postService(this.connectTimeout, this.socketTimeout, uri, null, null, (String[])null);
	}
	
	@Override
	public <P, T> T call(String method, Class<T> resultClass, P... args)
	{
		// Overloads without service use serviceName, which is "leap" unless set. Those without
		// timeouts use the fields.
		return this.call(this.connectTimeout, this.socketTimeout, this.connManagerTimeout, this.serviceName, method, resultClass, args);
	}
	
	/**
	 * Same path as the service-less overload but with caller timeouts; the pool timeout still
	 * comes from the field.
	 */
	public <P, T> T call(int conTimeout, int socketTimeout, String method, Class<T> resultClass, P... args)
	{
		return this.call(conTimeout, socketTimeout, this.connManagerTimeout, this.serviceName, method, resultClass, args);
	}
	
	@Override
	public <P, T> T call(String service, String method, Class<T> resultClass, P... args)
	{
		return this.call(this.connectTimeout, this.socketTimeout, this.connManagerTimeout, service, method, resultClass,
				args);
	}
	
	@Override
	public <P, T> T call(long conTimeout, long soTimeout, long connManagerTimeout, String method, Class<T> resultClass, P...  args)
	{
		return this.call(conTimeout, soTimeout, connManagerTimeout, this.serviceName, method, resultClass, args);
	}
	
	/**
	 * Fetches the session id, posts the service form to the RPC endpoint with it, then
	 * deserializes twice: the reply into a JSONRPCResult and that object's result string into
	 * resultClass. Any failure, empty reply or empty result gives null.
	 */
	@Override
	public <P, T> T call(long conTimeout, long soTimeout, long connManagerTimeout, String service, String method,
			Class<T> resultClass, P...  args)
	{
		T result = null;
		String resultStr = null;
		try
		{
			// The socket timeout is the larger of soTimeout and connManagerTimeout, so (3000,
			// 2000, 8000) waits 8000 ms for data; getsid runs first and may block for up to about
			// connectTimeout.
			resultStr = this.postService((int)conTimeout, (int)Math.max(soTimeout, connManagerTimeout), new StringBuilder(String.valueOf(this.serverUrl)).append("LEAP/Service/RPC/RPC.DO?sid=").append(this.getsid()).toString(),
					service, method, args);
			if (!TextUtils.isEmpty(resultStr))
			{
				if (FrameworkManager.getInstance().getDebug())
				{
					LogHelper.getInstance().i(this.getClass(), "response " + method + " " + resultStr);
				}
				JSONRPCResult tempResult = LSerializeHelper.getInstance().DeSerialize(resultStr,
						JSONRPCResult.class);
				if (null != tempResult)
				{
					String tempResultStr = tempResult.getResult();
					if (!TextUtils.isEmpty(tempResultStr))
					{
						if (FrameworkManager.getInstance().getDebug())
						{
							LogHelper.getInstance().i(this.getClass(), "result " + method + " " + tempResultStr);
						}
						result = LSerializeHelper.getInstance().DeSerialize(tempResultStr, resultClass);
					}
				}
			}
			else
			{
				if (FrameworkManager.getInstance().getDebug())
				{
					LogHelper.getInstance().e(this.getClass(), "response " + method + " null");
				}
			}
		}
		catch (Exception e)
		{}
		// Exceptions from deserialization are swallowed above, so a malformed reply also ends here
		// as null.
		return result;
	}
	
	/**
	 * Posts a raw form with no session id or service fields; the uri is the cancel tag.
	 */
	@Override
	public String call(String uri, Map<String, String> args)
	{
		return this.call(connectTimeout, socketTimeout, connManagerTimeout, uri, args);
	}
	
	@Override
	public String call(long conTimeout, long soTimeout, long connManagerTimeout, String uri, Map<String, String> args)
	{
		String result = null;
		// A null map gives no entity, so the POST is sent without a body.
		UrlEncodedFormEntity formEntity = this.buildFormEntity(args);
		result = this.postForm((int)conTimeout, (int)Math.max(soTimeout, connManagerTimeout), uri, formEntity, uri);
		return result;
	}
	
	/**
	 * Returns the body of a 200 response, or null for a missing url or bitmap, a failed client,
	 * another status or an exception. The bitmap itself is the cancel tag, and onComplete fires
	 * before the response body is read.
	 */
	private String postBitmap(String url, Bitmap bitmap, String name, Bitmap.CompressFormat format,
			int quality, ProcessHandler handler)
	{
		String str = null;
		HttpEntity entity = null;
		HttpPost httpPost = null;
		DefaultHttpClient httpClient = null;
		try
		{
			if (null == url || "".equals(url) || null == bitmap)
			{
				return str;
			}
			httpClient = this.getHttpClient();
			
			if (null == httpClient)
			{
				return str;
			}
			HttpParams params = httpClient.getParams();
			if (null != params)
			{
				params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, this.connectTimeout);
				params.setParameter(CoreConnectionPNames.SO_TIMEOUT, this.socketTimeout);
			}
			
			httpPost = new HttpPost(url);
			this.requests.put(httpPost, bitmap);
			UploadBitmapEntity entitys = new UploadBitmapEntity(bitmap, format, quality, httpPost, name, handler);
			httpPost.setEntity(entitys);
			HttpResponse response = httpClient.execute(httpPost);
			if (null == response)
			{
				return str;
			}
			this.logResponseHeaders("upload bitmap", response);
			int statusCode = response.getStatusLine().getStatusCode();
			if (200 != statusCode)
			{
				return str;
			}
			if (null != handler)
			{
				// Non-200 responses return above without calling the handler at all.
				handler.onComplete();
			}
			entity = response.getEntity();
			str = (null != entity ? EntityUtils.toString(entity, this.charset) : null);
			if (FrameworkManager.getInstance().getDebug())
			{
				LogHelper.getInstance().i(this.getClass(), "upload bitmap: " + str);
			}
		}
		catch (Exception e)
		{
			LogHelper.getInstance().e(this.getClass(), "upload bitmap error: " + Log.getStackTraceString(e));
		}
		finally
		{
			this.closeGzipStreams(httpClient);
			if (null != entity)
			{
				try
				{
					if (null != entity.getContent())
					{
						entity.getContent().close();
					}
				}
				catch (Exception e)
				{}
			}
			this.requests.remove(httpPost);
			if (null != httpPost)
				httpPost.abort();
			httpPost = null;
		}
		return str;
	}
	
	/**
	 * Same flow as postBitmap, but with the File as cancel tag; the optional stream i and
	 * isNewFileName are handed to UploadFileEntity unchanged.
	 */
	private String postFile(String url, File file, ProcessHandler processHandler, InputStream i, boolean isNewFileName)
	{
		String str = null;
		HttpEntity entity = null;
		HttpPost httpPost = null;
		DefaultHttpClient httpClient = null;
		try
		{
			if (null == url || "".equals(url) || null == file)
			{
				return str;
			}
			httpClient = this.getHttpClient();
			
			if (null == httpClient)
			{
				return str;
			}
			
			HttpParams params = httpClient.getParams();
			if (null != params)
			{
				params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, this.connectTimeout);
				params.setParameter(CoreConnectionPNames.SO_TIMEOUT, this.socketTimeout);
			}
			
			httpPost = new HttpPost(url);
			this.requests.put(httpPost, file);
			UploadFileEntity entitys = new UploadFileEntity(file, httpPost, processHandler, i, isNewFileName);
			httpPost.setEntity(entitys);
			HttpResponse response = httpClient.execute(httpPost);
			if (null == response)
			{
				return str;
			}
			this.logResponseHeaders("upload file", response);
			int statusCode = response.getStatusLine().getStatusCode();
			
			if (200 != statusCode)
			{
				return str;
			}
			if (null != processHandler)
			{
				processHandler.onComplete();
			}
			
			entity = response.getEntity();
			str = (null != entity ? EntityUtils.toString(entity, this.charset) : null);
			if (FrameworkManager.getInstance().getDebug())
			{
				LogHelper.getInstance().i(this.getClass(), "upload file: " + str);
			}
		}
		catch (Exception e)
		{
			LogHelper.getInstance().e(this.getClass(), "upload file error: " + Log.getStackTraceString(e));
		}
		finally
		{
			this.closeGzipStreams(httpClient);
			if (null != entity)
			{
				try
				{
					if (null != entity.getContent())
					{
						entity.getContent().close();
					}
				}
				catch (Exception e)
				{}
			}
			this.requests.remove(httpPost);
			if (null != httpPost)
				httpPost.abort();
			httpPost = null;
		}
		return str;
	}
	
	/**
	 * Each overload passes isNewFileName true, the same value the uploadFile(url, file, ...)
	 * overloads use.
	 */
	public String uploadFileByOverWrite(String url, File file, ProcessHandler handler)
	{
		return this.postFile(url, file, handler, null, true);
	}
	
	public String uploadFileByOverWrite(String url, File file)
	{
		return this.postFile(url, file, null, null, true);
	}
	
	public String uploadFileByOverWrite(String url, File file, ProcessHandler handler, InputStream i)
	{
		return this.postFile(url, file, handler, i, true);
	}
	
	public String uploadFileByOverWrite(String url, File file, InputStream i)
	{
		return this.postFile(url, file, null, i, true);
	}
	
	/**
	 * name, format and quality are passed to UploadBitmapEntity as null, null and 0.
	 */
	@Override
	public String uploadBitmap(String url, Bitmap bitmap)
	{
		return this.postBitmap(url, bitmap, null, null, 0, null);
	}
	
	@Override
	public String uploadBitmap(String url, Bitmap bitmap, String name)
	{
		return this.postBitmap(url, bitmap, name, null, 0, null);
	}
	
	@Override
	public String uploadBitmap(String url, Bitmap bitmap, String name, Bitmap.CompressFormat format,
			int quality, String params, ProcessHandler handler)
	{
		return this.postBitmap(url, bitmap, name, format, quality, handler);
	}
	
	/**
	 * The url-less overloads end in the six-argument version, which builds the type=3 RPC upload
	 * URL from serverUrl.
	 */
	@Override
	public String uploadBitmap(Bitmap bitmap, String params)
	{
		return this.uploadBitmap(bitmap, null, params);
	}
	
	@Override
	public String uploadBitmap(Bitmap bitmap, String params, ProcessHandler handler)
	{
		return this.uploadBitmap(bitmap, null, null, 0, params, handler);
	}
	
	public String uploadBitmap(Bitmap bitmap, String name, String params, boolean isNewFileName, ProcessHandler handler)
	{
		return this.uploadBitmap(bitmap, name, null, 0, params, isNewFileName, handler);
	}
	
	public String uploadBitmap(Bitmap bitmap, String name, int quality, String params, boolean isNewFileName, ProcessHandler handler)
	{
		return this.uploadBitmap(bitmap, name, null, quality, params, isNewFileName, handler);
	}
	
	@Override
	public String uploadBitmap(Bitmap bitmap, String name, Bitmap.CompressFormat format, String params)
	{
		return this.uploadBitmap(bitmap, name, format, 0, params, false, null);
	}
	
	@Override
	public String uploadBitmap(Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality, String params)
	{
		return this.uploadBitmap(bitmap, name, format, quality, params, false, null);
	}
	
	public String uploadBitmap(Bitmap bitmap, String name, Bitmap.CompressFormat format, String params,
			boolean isNewFileName)
	{
		return this.uploadBitmap(bitmap, name, format, 0, params, isNewFileName, null);
	}
	
	@Override
	public String uploadBitmap(Bitmap bitmap, String name, String params)
	{
		return this.uploadBitmap(bitmap, name, null, 0, params, false, null);
	}
	
	@Override
	public String uploadBitmap(Bitmap bitmap, String name, String params, ProcessHandler handler)
	{
		return this.uploadBitmap(bitmap, name, null, 0, params, handler);
	}
	
	public String uploadBitmap(Bitmap bitmap, String name, String params, boolean isNewFileName)
	{
		return this.uploadBitmap(bitmap, name, null, 0, params, isNewFileName, null);
	}
	
	public String uploadBitmap(Bitmap bitmap, String name, int quality, String params, boolean isNewFileName)
	{
		return this.uploadBitmap(bitmap, name, null, quality, params, isNewFileName, null);
	}
	
	public String uploadBitmap(Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality, String params,
			boolean isNewFileName, ProcessHandler handler)
	{
		return this.uploadBitmap(bitmap, name, format, quality, params, handler);
	}
	
	/**
	 * An empty or null params uses the bare type=3 URL; the exception guard returns null only if
	 * building the URL fails.
	 */
	@Override
	public String uploadBitmap(Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality, String params,
			ProcessHandler handler)
	{
		try
		{
			// params, if given, is appended raw after "&" as extra query text, so "a=1" gives
			// "...?type=3&a=1".
			String productUrl = new StringBuilder(String.valueOf(this.serverUrl)).append("LEAP/Service/RPC/RPC.DO?type=3").toString();
			String url = (null != params && !"".equals(params) ? new StringBuilder(productUrl).append("&").append(params)
					.toString() : productUrl);
			return this.postBitmap(url, bitmap, name, format, quality, handler);
		}
		catch (Exception e)
		{}
		return null;
	}
	
	/**
	 * Returns the whole body of a 200 response as bytes, or null for an empty uri, a failed
	 * client, another status or an exception; the uri is the cancel tag.
	 */
	@Override
	public byte[] download(String uri)
	{
		byte[] data = null;
		HttpGet get = null;
		InputStream inputStream = null;
		DefaultHttpClient httpClient = null;
		ByteArrayOutputStream byteOutPutStream = null;
		
		try
		{
			if (null == uri || "".equals(uri))
			{
				return data;
			}
			httpClient = this.getHttpClient();
			if (null == httpClient)
			{
				return data;
			}
			
			HttpParams params = httpClient.getParams();
			if (null != params)
			{
				params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, this.connectTimeout);
				params.setParameter(CoreConnectionPNames.SO_TIMEOUT, this.socketTimeout);
			}
			
			get = new HttpGet(URI.create(uri));
			this.requests.put(get, uri);
			// Asks the server to close the connection after this response.
			get.addHeader("Connection", "close");
			HttpResponse response = httpClient.execute(get);
			if (null == response)
			{
				return data;
			}
			this.logResponseHeaders("download url", response);
			StatusLine sl = response.getStatusLine();
			// A 206 is treated like any other non-200 status here, and a 200 without an entity
			// gives an empty array rather than null.
			if (null != sl && 200 == sl.getStatusCode())
			{
				byteOutPutStream = new ByteArrayOutputStream();
				HttpEntity entity = response.getEntity();
				if (null != entity)
				{
					inputStream = entity.getContent();
					if (null != inputStream)
					{
						// Copies the body in 10 240-byte chunks into memory, so the full response
						// must fit in the heap.
						byte[] temp = new byte[10240];
						int len = -1;
						while ((len = inputStream.read(temp)) != -1)
						{
							byteOutPutStream.write(temp, 0, len);
						}
					}
				}
				data = (null != byteOutPutStream ? byteOutPutStream.toByteArray() : null);
			}
		}
		catch (Exception e)
		{
			LogHelper.getInstance().e(this.getClass(), "download url error: " + Log.getStackTraceString(e));
		}
		finally
		{
			this.closeGzipStreams(httpClient);
			try
			{
				if (null != inputStream)
				{
					inputStream.close();
				}
				if (null != byteOutPutStream)
				{
					byteOutPutStream.close();
				}
			}
			catch (Exception e)
			{}
			
			this.requests.remove(get);
			if (null != get)
				get.abort();
			get = null;
		}
		return data;
	}
	
	@Override
	public boolean download(String uri, File file)
	{
		return this.download(uri, file, null, null, null, null);
	}
	
	@Override
	public boolean download(String uri, File file, ProcessHandler processHandler,
			LDownloadFileProgressHandler downloadHandler, OutputStream o)
	{
		return this.download(uri, file, processHandler, downloadHandler, o, null);
	}
	
	/**
	 * Writes a response to file, or to o when given, and returns true only when the copy finishes.
	 * Plain file downloads can resume; progress, errors and completion go to processHandler.
	 * downloadHandler may transform each chunk, and encryptType routes the copy through
	 * LEncryptHelper.
	 */
	@Override
	public boolean download(String uri, File file, ProcessHandler processHandler,
			LDownloadFileProgressHandler downloadHandler, OutputStream o, EncryptType encryptType)
	{
		boolean result = false;
		HttpGet get = null;
		InputStream i = null;
		// the caller's stream is closed on every exit, also when nothing was written
		OutputStream o2 = o;
		DefaultHttpClient httpClient = null;
		
		try
		{
			if (TextUtils.isEmpty(uri))
			{
				return result;
			}
			if (null == file)
			{
				return result;
			}
			// A File without a parent path makes getParentFile return null, which lands in the
			// catch and reports an error.
			file.getParentFile().mkdirs();
			String filename = file.getName();
			httpClient = this.getHttpClient();
			if (null == httpClient)
			{
				return result;
			}
			HttpParams params = httpClient.getParams();
			if (null != params)
			{
				params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, this.connectTimeout);
				params.setParameter(CoreConnectionPNames.SO_TIMEOUT, this.socketTimeout);
			}
			
			get = new HttpGet(URI.create(uri));
			this.requests.put(get, uri);
			long range = 0;
			// resume a plain file download from slightly before its current end
			if (null == o && null == encryptType && 1024 < file.length())
			{
				// A 5000-byte file resumes at 5000 - 1024 = 3976; files of 1024 bytes or less, and
				// all stream or encrypted downloads, request "bytes=0-".
				range = file.length() - 1024;
			}
			get.addHeader("RANGE", "bytes=" + range + "-");
			get.addHeader("Connection", "close");
			HttpResponse response = httpClient.execute(get);
			if (null == response)
			{
				return result;
			}
			this.logResponseHeaders("download file", response);
			// Another thread may have aborted the request through cancel while execute was
			// running.
			if (get.isAborted())
			{
				if (null != processHandler)
				{
					processHandler.onError("下载已取消", null);
				}
				return result;
			}
			int code = response.getStatusLine().getStatusCode();
			// Any status other than 200 and 206 aborts at once and reports a failure.
			if (200 != code && 206 != code)
			{
				get.abort();
				if (null != processHandler)
				{
					processHandler.onError("请求失败", null);
				}
				return result;
			}
			long total = 0;
			if (200 == code)
			{
				// A 200 means the server sent the whole file, so writing starts from the
				// beginning.
				range = 0;
			}
			else if (206 == code)
			{
				Header contenRange = response.getFirstHeader("Content-Range");
				if (null != contenRange)
				{
					String value = contenRange.getValue();
					if (StringUtils.isNotEmpty(value))
					{
						// Drops the leading "bytes " (six characters): "bytes 3976-9999/10000"
						// becomes "3976-9999/10000", giving a start of 3976 and a total of 10000.
						value = value.substring(6);
						if (-1 < value.indexOf("-"))
						{
							String[] values = value.split("-");
							Long start = null;
							if (null != values)
							{
								if (0 < values.length)
								{
									start = Long.parseLong(values[0]);
								}
								if (1 < values.length && 1 <= values[1].indexOf('/'))
								{
									total = Long.parseLong(values[1].split("/")[1]);
								}
							}
							range = start;
						}
						else
						{
							// A Content-Range without a dash is read as the start offset alone,
							// leaving the total to the entity length.
							range = Long.parseLong(value);
						}
					}
				}
			}
			HttpEntity entity = response.getEntity();
			if (null != entity)
			{
				if (0 >= total)
				{
					// When Content-Range gave no total, the entity length is used instead.
					total = entity.getContentLength();
				}
				// An unknown length of -1, or zero, is reported as a failed download and returns
				// false.
				if (0 >= total)
				{
					if (null != processHandler)
					{
						processHandler.onError("下载失败", null);
					}
					return result;
				}
				if (null != processHandler)
				{
					processHandler.onStart(total);
				}
				if (null == o)
				{
					final RandomAccessFile raf = new RandomAccessFile(file, "rw");
					if (0 < range)
					{
						// Cuts the file at the resume point so the overlapping tail is rewritten:
						// a 5000-byte file is cut to 3976 bytes and writing continues there.
						raf.setLength(range);
						raf.seek(range);
					}
					else
					{
						// A whole-file download replaces any older, longer content.
						raf.setLength(0);
					}
					// Wraps the random-access file's descriptor so that closing o2 in finally also
					// closes the RandomAccessFile.
					o2 = new FileOutputStream(raf.getFD())
					{
						
						@Override
						public void close() throws IOException
						{
							super.close();
							raf.close();
						}
					};
				}
				else
				{
					o2 = o;
				}
				if (null != o2)
				{
					i = entity.getContent();
					if (null != i)
					{
						if (null == encryptType)
						{
							byte[] bytes = new byte[1024];
							int temp = -1;
							long count = 0;
							// Reads up to 1024 bytes each turn; only reaching end of stream
							// decides whether the download succeeded.
							while (true)
							{
								temp = i.read(bytes);
								if (-1 == temp)
								{
									// At end of stream an aborted request counts as cancelled,
									// fewer bytes than total counts as a failure, and anything
									// else is success.
									if (get.isAborted())
									{
										if (null != processHandler)
										{
											processHandler.onError("下载已取消", null);
										}
										break;
									}
									if (temp > 0)
									{
										if (null != processHandler)
										{
											processHandler.onError("下载已取消", null);
										}
										break;
									}
									// With total 10000 and range 3976, success needs count to
									// reach 6024, so a stream ending at 6000 bytes fails.
									if ((count + range) < total)
									{
										if (null != processHandler)
										{
											processHandler.onError("下载已取消", null);
										}
										break;
									}
									result = true;
									break;
								}
								// User cancellation is checked after each read and before writing,
								// so the chunk read in that turn is dropped and the request is
								// aborted.
								if (null != processHandler && processHandler.getCancle())
								{
									processHandler.onError("用户取消下载", null);
									get.abort();
									break;
								}
								if (null != downloadHandler)
								{
									// The returned array replaces the buffer for this and later
									// reads, and its first temp bytes are written.
									bytes = downloadHandler.preprocess(bytes, temp, filename);
								}
								o2.write(bytes, 0, temp);
								count = count + temp;
								if (temp > 0)
								{
									if (null != processHandler)
									{
										// Progress counts the resumed part too: total 10000, range
										// 3976 and count 1024 give 5000 / 100.0 = 50 percent.
										processHandler.onProcess((long)((count + range) / (total / 100.0F)),
												count + range);
									}
								}
							}
						}
						else
						{
							// Encrypted downloads never resume, so progress uses the byte count
							// from the helper callback against the full total.
							final long totalCopy = total;
							
							LEncryptHelper.getInstance().Encrypt(encryptType, total, i, o2,
									new LEncryptHelper.IEncryptProcess()
								{
									@Override
									public void onEncryptProcess(int stage, long bytes)
									{
										if (null != processHandler)
										{
											processHandler.onProcess((long)(bytes / (totalCopy / 100.0F)), bytes);
										}
									}
								});
							// Success here only means Encrypt returned without throwing.
							result = true;
						}
					}
				}
			}
			if (result)
			{
				if (null != processHandler)
				{
					processHandler.onComplete();
				}
				if (FrameworkManager.getInstance().getDebug())
				{
					LogHelper.getInstance().i(this.getClass(), "download file: " + file.getAbsolutePath() + " ok");
				}
			}
		}
		catch (Exception e)
		{
			LogHelper.getInstance().e(this.getClass(), "download file error: " + Log.getStackTraceString(e));
			// Any exception, including a parse failure on Content-Range, reaches the handler
			// together with the exception.
			if (null != processHandler)
			{
				processHandler.onError("下载错误", e);
			}
		}
		finally
		{
			this.closeGzipStreams(httpClient);
			try
			{
				if (null != i)
				{
					i.close();
				}
				// o2 is either the wrapper over the RandomAccessFile or the caller's stream, and
				// both are closed here.
				if (null != o2)
				{
					o2.close();
				}
			}
			catch (Exception e)
			{}
			
			// Unregisters and aborts whether the download finished, failed or was cancelled.
			this.requests.remove(get);
			if (null != get)
				get.abort();
			get = null;
		}
		return result;
	}
	
	/**
	 * These url overloads all upload with isNewFileName true.
	 */
	@Override
	public String uploadFile(String url, File file)
	{
		return this.postFile(url, file, null, null, true);
	}
	
	@Override
	public String uploadFile(String url, File file, ProcessHandler handler)
	{
		return this.postFile(url, file, handler, null, true);
	}
	
	@Override
	public String uploadFile(String url, File file, ProcessHandler handler, InputStream i)
	{
		return this.postFile(url, file, handler, i, true);
	}
	
	@Override
	public String uploadFile(String url, File file, ProcessHandler processHandler, InputStream i, boolean isNewFileName)
	{
		return this.postFile(url, file, processHandler, i, isNewFileName);
	}
	
	/**
	 * Differs from the four-argument overload below: this one uses isNewFileName false, that one
	 * true.
	 */
	@Override
	public String uploadFile(File file, String params)
	{
		return this.uploadFile(file, params, false);
	}
	
	/**
	 * Builds the same type=3 URL as the other url-less uploads, with params appended raw after
	 * "&".
	 */
	public String uploadFile(File file, String params, boolean isNewFileName)
	{
		try
		{
			String productUrl = new StringBuilder(String.valueOf(this.serverUrl)).append("LEAP/Service/RPC/RPC.DO?type=3").toString();
			String url = (null != params && !"".equals(params) ? new StringBuilder(productUrl).append("&").append(params)
					.toString() : productUrl);
			return this.postFile(url, file, null, null, isNewFileName);
		}
		catch (Exception e)
		{}
		return null;
	}
	
	@Override
	public String uploadFile(File file, String params, ProcessHandler handler)
	{
		return this.uploadFile(file, params, false, handler, null);
	}
	
	public String uploadFile(File file, String params, boolean isNewFileName, ProcessHandler handler)
	{
		return this.uploadFile(file, params, isNewFileName, handler, null);
	}
	
	@Override
	public String uploadFile(File file, String params, ProcessHandler handler, InputStream i)
	{
		return this.uploadFile(file, params, true, handler, i);
	}
	
	public String uploadFile(File file, String params, boolean isNewFileName, ProcessHandler handler, InputStream i)
	{
		return uploadFile(file, params, handler, i, isNewFileName);
	}
	
	/**
	 * All url-less upload overloads end here or in the three-argument version, which build the
	 * same type=3 URL before postFile.
	 */
	@Override
	public String uploadFile(File file, String params, ProcessHandler handler, InputStream i, boolean isNewFileName)
	{
		try
		{
			String productUrl = new StringBuilder(String.valueOf(this.serverUrl)).append("LEAP/Service/RPC/RPC.DO?type=3").toString();
			String url = (null != params && !"".equals(params) ? new StringBuilder(productUrl).append("&").append(params)
					.toString() : productUrl);
			return this.postFile(url, file, handler, i, isNewFileName);
		}
		catch (Exception e)
		{}
		return null;
	}
	
	/**
	 * Sends a bodiless type=999 request and ignores the reply; the cached session id and the
	 * client stay as they are.
	 */
	@Override
	public void close()
	{
		try
		{
			String url = new StringBuilder(String.valueOf(this.serverUrl)).append("LEAP/Service/RPC/RPC.DO?type=999").toString();
			this.call(url);
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Aborts the running requests whose tag equals object, as HttpClient3 matches its tags.
	 */
	@Override
	public void cancel(Object object)
	{
		// Iterating a synchronized map requires holding its lock; an aborted request fails inside
		// its own thread, whose finally block then removes it.
		synchronized (this.requests)
		{
			for (Map.Entry<HttpRequestBase, Object> entry : this.requests.entrySet())
			{
				if (entry.getValue().equals(object))
					entry.getKey().abort();
			}
		}
	}
	
	@Override
	public void cancelAll()
	{
		// Aborts every request registered through requests; check() never registers, so it keeps
		// running.
		synchronized (this.requests)
		{
			for (HttpRequestBase request : this.requests.keySet())
				request.abort();
		}
	}
	
	/**
	 * A fixed name for this client.
	 */
	@Override
	public String getName()
	{
		return "apacheHttpClient";
	}
	
	/**
	 * Empty body: a proxy passed here has no effect on any request.
	 */
	@Override
	public void setProxy(Proxy proxy)
	{}
}
