/*
 * Sends form-encoded RPC calls, plain URL and form calls, multipart file and bitmap uploads, and
 * downloads to memory or to a file, all against one base server URL. Every request path starts
 * from one lazily built OkHttpClient.Builder and overwrites its timeouts before building a client.
 * Every path except check adds that client to a shared list, so cancel and cancelAll can reach its
 * calls until the finally block removes it. RPC URLs carry a session id cached by getsid, and the
 * cookie jar keeps only the latest cookie list and sends it with every request. Response headers
 * can run registered timeout or update tasks, exceptions run network tasks, and a server time
 * header updates the framework clock offset. destroy stops new requests and clears the task lists;
 * reset allows requests again and drops the session id.
 */
package com.quarador.LEAP.Base.Service;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.quarador.LEAP.Base.Net.Escape;
import com.quarador.LEAP.Base.RPC.JSONRPCResult;
import com.quarador.LEAP.Base.Util.ProcessHandler;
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
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.EventListener;
import okhttp3.FormBody;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import java.security.KeyStore;

/**
 * Implements IClient on OkHttp. Every request method runs its call synchronously on the calling
 * thread with execute(), so callers must keep these methods off a thread that cannot block.
 */
public class HttpClient3 implements IClient
{  
	/**
	 * Clients that currently have a call in flight; cancel and cancelAll walk their dispatchers.
	 * The copy-on-write list lets those walks run while request threads add and remove entries.
	 * Each request adds its own freshly built client and removes it in its finally block.
	 */
	private final List<OkHttpClient> clients = new CopyOnWriteArrayList<OkHttpClient>();
	/**
	 * Built once by getOkHttpBuilder and then mutated by every request, which writes its own
	 * timeouts just before build(). The timeouts a client gets are the ones set last on this
	 * shared object.
	 */
	private OkHttpClient.Builder okHttpBuilder = null;
	/**
	 * Read only when the builder is first created and passed to ProxySocketFactory then. A proxy
	 * set after that point does not reach the existing builder.
	 */
	private Proxy proxy = null;
	/**
	 * Replaced as a whole by the cookie jar whenever OkHttp saves cookies from a response. It is
	 * returned for every request regardless of host, and it stays null until a response sets
	 * cookies.
	 */
	private List<Cookie> cookies = null;
	private String serverUrl = null;
	/**
	 * Session id cached by getsid and appended to every RPC URL. reset sets it back to null so the
	 * next RPC fetches a new one.
	 */
	private String sid = null;
	/**
	 * Service used by the call overloads that take no service argument.
	 */
	private String serviceName = "leap";
	private String userAgent = null;
	/**
	 * Default connect timeout in milliseconds. getsid also uses it as its total retry budget.
	 */
	private long connectTimeout = 10000L;
	/**
	 * Default read and write timeouts in milliseconds, applied by the call overloads that take no
	 * timeouts.
	 */
	private long readTimeout = 5000L;
	private long writeTimeout = 5000L;
	/**
	 * Idle keep-alive time in milliseconds for pooled connections.
	 */
	private long keepAliveDuration = 3000L;
	/**
	 * Maximum idle connections in the pool. The builder holds one ConnectionPool instance, so
	 * every client built from it shares that pool.
	 */
	private int maxIdleConnections = 100;
	/**
	 * Set when a response carries lr_msg_code 599, so update tasks run once per busy spell. The
	 * next successful response clears it.
	 */
	private boolean serverBusy = false;
	/**
	 * Set the first time an error header is seen, so timeout tasks run once until a successful
	 * response clears it.
	 */
	private boolean errorNotified = false;
	/**
	 * Once true, every request method returns without sending and the read loops stop. Only reset
	 * clears it.
	 */
	private boolean destroyed = false;

	/**
	 * Run by executeCall when the server reports busy (lr_msg_code 599).
	 */
	private final List<Runnable> updateTasks = new ArrayList<Runnable>();
	/**
	 * Run by executeCall when an error header arrives (error -1 or a last error code of 88888).
	 */
	private final List<Runnable> timeoutTasks = new ArrayList<Runnable>();
	/**
	 * Run by executeCall whenever a call throws, before the failure is logged. All three lists are
	 * plain ArrayLists; their add methods skip nulls and duplicates.
	 */
	private final List<Runnable> netTasks = new ArrayList<Runnable>();

	/**
	 * url is the base that every endpoint is appended to. Paths such as LEAP/Service/RPC/RPC.DO
	 * are joined without a separator, so the base needs its own trailing slash.
	 */
	public HttpClient3(String url)
	{
		serverUrl = url;
	}
	
	/**
	 * Runs each update task in registration order. The try wraps the whole loop, so an exception
	 * from one task skips the tasks after it.
	 */
	private void runUpdateTasks()
	{
		try
		{
			if(updateTasks != null)
			{
				for(Runnable task : updateTasks)
					task.run();
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Runs the timeout tasks in order. An exception from one task skips the rest, as in
	 * runUpdateTasks.
	 */
	private void runTimeoutTasks()
	{
		try
		{
			if(timeoutTasks != null)
			{
				for(Runnable task : timeoutTasks)
					task.run();
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Runs the network tasks in order. An exception from one task skips the rest.
	 */
	private void runNetTasks()
	{
		try
		{
			if(netTasks != null)
			{
				for(Runnable task : netTasks)
					task.run();
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Writes each response header as a name: value line between marker lines. It does this only
	 * when the framework debug flag is set, and it ignores any failure.
	 */
	private void logHeaders(String flag,Response response)
	{
		try
		{
			if(null != response && FrameworkManager.getInstance().getDebug())
			{
				Headers headers = response.headers();
				if(null != headers)
				{
					LogHelper.getInstance().i(getClass(),"-----------------" + flag + " headers-----------------");
					for(int i=0;i<headers.size();i++)
					{
						LogHelper.getInstance().i(getClass(),new StringBuilder(headers.name(i)).append(": ").append(headers.value(i)).toString());
					}
					LogHelper.getInstance().i(getClass(),"----------------------------------");
				}
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Writes the request body into an in-memory okio Buffer and decodes it as UTF-8 so it can be
	 * logged. It returns null for a null request, a request with no body, or any failure.
	 */
	private String readRequestBody(Request request)
	{
		try
		{
			if(null != request)
			{
				RequestBody body = request.body();
				if(null != body)
				{
					Buffer buffer = new Buffer();
					body.writeTo(buffer);
					return buffer.readUtf8();
				}
			}
		}
		catch(Exception e){} 
		return null;
	}
	
	/**
	 * Synchronized so concurrent first calls create exactly one builder. Later calls return the
	 * same instance unchanged. The constructor-time fields (proxy, timeouts, pool sizes) are read
	 * only here.
	 */
	private synchronized OkHttpClient.Builder getOkHttpBuilder()
	{
		try
		{
			if(null == okHttpBuilder)
			{
				okHttpBuilder = new OkHttpClient.Builder();
				// Uses the platform's default certificate and host name checks
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// Passing a null KeyStore initialises the factory with the platform's default
				// trusted certificates. The first X509TrustManager it offers is used for TLS.
				tmf.init((KeyStore) null);
				TrustManager[] tms = tmf.getTrustManagers();
				X509TrustManager xtm = null;
				if(null != tms)
				{
					for(TrustManager tm : tms)
					{
						if(tm instanceof X509TrustManager)
						{
							xtm = (X509TrustManager) tm;
							break;
						}
					}
				}
               
                // The TLSv1.2 context is installed only when a platform X509 trust manager was
                // found. Otherwise the builder keeps OkHttp's default SSL socket factory.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                if(null != okHttpBuilder && null != sslContext)
                {
                	if(null != xtm)
                	{
                		sslContext.init(null,new TrustManager[]{xtm},new SecureRandom()); 
                		okHttpBuilder.sslSocketFactory(sslContext.getSocketFactory(),xtm);
                	}
                    // Every socket is created through ProxySocketFactory with the proxy held at
                    // this moment.
                    okHttpBuilder.socketFactory(new ProxySocketFactory(proxy));
                    // The TimingListener instance is attached only if debug was on when the
                    // builder was first created.
                    if(FrameworkManager.getInstance().getDebug())
                    	okHttpBuilder.eventListener(new TimingListener());
                    // Cookie jar backed by the single cookies field. It ignores the URL in both
                    // directions, so cookies from one host are sent to all hosts.
                    okHttpBuilder.cookieJar(new CookieJar() {

                        @Override
                        public void saveFromResponse(HttpUrl url,List<Cookie> cookies) {
                        	HttpClient3.this.cookies = cookies;
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url){
                           if(HttpClient3.this.cookies != null)
                           {
                				return HttpClient3.this.cookies;
                			}
                			return new ArrayList<Cookie>(); 
                        }
                    });
                    // Defaults only: executeCall, the uploads, the downloads and check each
                    // overwrite all three timeouts before they build.
                    okHttpBuilder.retryOnConnectionFailure(true);
                    okHttpBuilder.connectTimeout(this.connectTimeout,TimeUnit.MILLISECONDS);
                    okHttpBuilder.writeTimeout(this.writeTimeout,TimeUnit.MILLISECONDS);
                    okHttpBuilder.readTimeout(this.readTimeout,TimeUnit.MILLISECONDS);
                    // Keeps up to maxIdleConnections idle connections, each for keepAliveDuration
                    // milliseconds (100 connections and 3000 ms with the field defaults).
                    okHttpBuilder.connectionPool(new ConnectionPool(this.maxIdleConnections,this.keepAliveDuration,TimeUnit.MILLISECONDS));
                }
			}
		}
		catch(Exception e){}
		return okHttpBuilder;
	}
	
	/**
	 * Builds the User-Agent once from the android.os.Build fields and caches it. The cache is not
	 * used while the value is empty, so a failed build is retried on the next request.
	 */
	private String getUserAgent()
	{
		try
		{
			if(TextUtils.isEmpty(userAgent))
			{
				userAgent = "Mozilla/5.0 (LEAP; Android " + Build.VERSION.RELEASE + "; " + 
		                	   Build.MANUFACTURER + "; " + Build.BRAND + " " + 
		                	   Build.MODEL + "; " + Build.DISPLAY + ") LEAP/6.0";
			}
		}
		catch(Exception e){}
		return userAgent;
	}
	
	/**
	 * Adds each map entry as a form field in key-set iteration order. A null map gives a null
	 * body, and executeCall sends a request without a body as a GET.
	 */
	private RequestBody buildFormBody(Map<String,String> data)
	{
		try
		{
			if(null != data)
			{
				FormBody.Builder builder = new FormBody.Builder();
				for(String key : data.keySet())
				{
					builder.add(key,data.get(key));
				}
				return builder.build();
		    }
		}
		catch(Exception e){}
		return null;
	}
	
	/**
	 * Builds the RPC form. service is sent twice, as service and callService, with returnJSON=true
	 * and the method name. Arguments are packed into one requestData field, which is left out when
	 * there are no arguments.
	 */
	private <T> RequestBody buildRequestBody(String service,String method,T... args)
	{
		try
		{
			Map<String,String> data = new ArrayMap<String,String>();
			data.put("service",service);
			data.put("callService",service);
	   		data.put("returnJSON","true");
	   		data.put("method",method);
	   		if(null != args && 0 < args.length)
	   		{
   	    		// One slot per argument. A null argument leaves its slot null in the serialised
   	    		// array, which keeps the positions of later arguments.
   	    		String[] params = new String[args.length];
   	    		for(int i=0;i<args.length;i++)
   	    		{
   	    			if(null != args[i])
   	    			{
   	    				// Strings, numbers and booleans become their plain text, for example 42
   	    				// becomes "42" and true becomes "true". Any other object is serialised by
   	    				// LSerializeHelper.
   	    				if(args[i] instanceof String)
   	    				{
   	    					params[i] = args[i].toString();
   	    				}
   	    				else if(args[i] instanceof Integer)
   	    				{
   	    					params[i] = String.valueOf(args[i]);
   	    				}
   	    				else if(args[i] instanceof Long)
   	    				{
   	    					params[i] = String.valueOf(args[i]);
   	    				}
   	    				else if(args[i] instanceof Number)
   	    				{
   	    					params[i] = String.valueOf(args[i]);
   	    				}
   	    				else if(args[i] instanceof Boolean)
   	    				{
   	    					params[i] = String.valueOf(args[i]);
   	    				}
   	    				else if(args[i] instanceof BigDecimal)
   	    				{
   	    					params[i] = String.valueOf(args[i]);
   	    				}
   	    				else
   	    				{
   	    					params[i] = LSerializeHelper.getInstance().Serialize(args[i]);
   	    				}
   	    			}
				}
   	    		// The string array is serialised, passed through Escape.escape and then URLEncoder
   	    		// in UTF-8. FormBody.Builder encodes the value again when it is added.
   	    		data.put("requestData",URLEncoder.encode(Escape.escape(LSerializeHelper.getInstance().Serialize(params)),"UTF-8"));
   	    	}
	   		return buildFormBody(data);
		}
		catch(Exception e){}
		return null;
	}
	
	/**
	 * Shared path for RPC and form calls; it returns the response body text or null. It returns
	 * null without a request when LNetHelper reports net state 0, after destroy, or for an empty
	 * URL. It returns null as well when an error or busy header arrives, when the status is not
	 * 2xx, or when the call throws.
	 */
	private String executeCall(String flag,long connectTimeoutMillis,long readTimeoutMillis,long writeTimeoutMillis,String serviceUrl,RequestBody body)
	{
		Request request = null;
		Call call = null;
	    Response response = null;
	    OkHttpClient client = null;
	    ResponseBody responseBody = null;
		try
		{
			if(LNetHelper.getInstance().getNetState() != 0)
			{ 
				if(!destroyed)
				{
					if(!TextUtils.isEmpty(serviceUrl))
					{
						OkHttpClient.Builder builder = getOkHttpBuilder();
						if(null != builder)
						{
						    // A timeout of zero or less falls back to 10000 ms connect and 5000 ms
						    // write and read; for example connectTimeoutMillis 0 becomes 10000.
						    builder.connectTimeout(0L >= connectTimeoutMillis ? 10000L : connectTimeoutMillis,TimeUnit.MILLISECONDS);
						    builder.writeTimeout(0L >= writeTimeoutMillis ? 5000L : writeTimeoutMillis,TimeUnit.MILLISECONDS);
						    builder.readTimeout(0L >= readTimeoutMillis ? 5000L : readTimeoutMillis,TimeUnit.MILLISECONDS);
						    // A null body gives a GET and any body gives a POST. Both are tagged
						    // with flag, so cancel(flag) can find the call: the method name for
						    // RPCs and the URL for plain and form calls.
						    if(null == body)
						    	request = new Request.Builder().addHeader("User-Agent",getUserAgent()).addHeader("Connection","keep-alive").url(serviceUrl).tag(flag).build();
						    else
						    	request = new Request.Builder().addHeader("User-Agent",getUserAgent()).addHeader("Connection","keep-alive").url(serviceUrl).post(body).tag(flag).build();
						    // The client is built from the shared builder after the timeouts above
						    // are set. It is registered before the call starts, so cancelAll can
						    // reach it while it runs.
						    client = builder.build();
						    if(null != client && null != request)
						    {
						    	clients.add(client);
						    	call = client.newCall(request);
						    	if(null != call)
								{
									// Timestamp taken just before execute, used for the round-trip
									// correction in the ServerTime997 branch.
									long start = System.currentTimeMillis();
									response = call.execute();
									if(null != response)
									{
										logHeaders("call response",response);
										Headers headers = response.headers();
										if(null != headers)
										{
											// The header checks are one else-if chain, so at most
											// one branch runs. Error -1 or a last error code of
											// 88888 (in either header spelling) runs the timeout
											// tasks only on the first hit, and the call returns
											// null each time.
											if(!TextUtils.isEmpty(headers.get("error")) && "-1".equals(headers.get("error")))
						    				{
												if(!errorNotified)
												{
													errorNotified = true;
													runTimeoutTasks();
												}
												return null;
						    				}
											else if(!TextUtils.isEmpty(headers.get("lrs-lasterrorcode")) && "88888".equals(headers.get("lrs-lasterrorcode")))
											{
												if(!errorNotified)
												{
													errorNotified = true;
													runTimeoutTasks();
												}
												return null;
											}
											else if(!TextUtils.isEmpty(headers.get("lrslasterrorcode")) && "88888".equals(headers.get("lrslasterrorcode")))
											{
												if(!errorNotified)
												{
													errorNotified = true;
													runTimeoutTasks();
												}
												return null;
											}
											else if(!TextUtils.isEmpty(headers.get("lr_msg_code")) && "599".equals(headers.get("lr_msg_code")) && !serverBusy)
											{
												// Reached only while serverBusy is false. When the
												// server is already marked busy, a repeated 599
												// falls through to the ServerTime997 check and to
												// normal success handling.
												serverBusy = true;
												runUpdateTasks();
												return null;
											}
											else if(!TextUtils.isEmpty(headers.get("ServerTime997")))
											{ 
												// Offset between local and server clock, corrected by half the round trip
												long resTime = System.currentTimeMillis();
												long time = 0L;
												try
												{
													// A header that is not a number leaves time at 0,
													// and the clock offset is not updated.
													time = Long.valueOf(headers.get("ServerTime997")).longValue();
												}
												catch(NumberFormatException e){}
										        if(0L < time)
										        {
										    	    // Example: sent at start 1000, received at resTime
										    	    // 1200, header 5000. The delay is 100, so time
										    	    // becomes 5100 and the stored offset is 1200 - 5100
										    	    // = -3900.
										    	    long delay = resTime - start;
										    	    delay = delay / 2L;
										    	    time += delay;
										    	    FrameworkManager.getInstance().setServerTimeInterval(resTime - time);
										        } 
											}
										}
										if(response.isSuccessful())
										{
											// Any 2xx response clears both flags, so the next busy
											// or error header triggers its tasks again.
											serverBusy = false;
											errorNotified = false;
											LPingHelper.getInstance().finish();
											responseBody = response.body();
											if(null != responseBody)
												return responseBody.string();
										}
									}
								}
							}
						}
					}
				}
				else
				{
					LogHelper.getInstance().e(getClass(),"destroied call");
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, including a cancelled call's IOException, runs the network tasks
			// before logging.
			runNetTasks();
			// The failure is logged twice, once under this class and once under the REQUEST
			// subtype, each with the URL, the request body text and the stack trace.
			LogHelper.getInstance().e(getClass(),"call error: " + (!TextUtils.isEmpty(serviceUrl) ? new StringBuilder(serviceUrl).append(" ").toString() : "") + readRequestBody(request) + "  " + Log.getStackTraceString(e));
			LogHelper.getInstance().e(LogSubType.REQUEST,"call error: " + (!TextUtils.isEmpty(serviceUrl) ? new StringBuilder(serviceUrl).append(" ").toString() : "") + readRequestBody(request) + "  " + Log.getStackTraceString(e));
		}	
		finally
		{
			// Unregistering here means cancel and cancelAll stop seeing this client once the call
			// has ended, whatever way it ended.
			if(null != client && clients.contains(client))
				clients.remove(client);
		    // Cancelling an already finished call has no effect. A call cut short by the early
		    // returns above is ended here.
		    if(null != call && !call.isCanceled())
		    	call.cancel();
		    if(null != responseBody)
		    	responseBody.close();
		}
		return null;
	}
	
	private <P> String callRpc(String flag,long connectTimeoutMillis,long readTimeoutMillis,long writeTimeoutMillis,String serviceUrl,String service,String method,P... args)
	{
		return executeCall(flag,connectTimeoutMillis,readTimeoutMillis,writeTimeoutMillis,serviceUrl,buildRequestBody(service,method,args));
	}
	
	/**
	 * Uploads one multipart part named after the file, with the file path as its filename. When
	 * decrypt is true the declared length comes from LEncryptHelper, and an encrypted file is
	 * decrypted while it is written. Otherwise the bytes are copied as they are. The declared
	 * length comes from the file even when ins is supplied. The request is tagged with the File,
	 * and 10-minute timeouts apply.
	 */
	private String uploadFileRequest(String serviceUrl,final File file,final ProcessHandler handler,final InputStream ins,final boolean decrypt)
	{
		Request request = null;
		Call call = null;
	    Response response = null;
	    ResponseBody body = null;
	    OkHttpClient client = null;
		try
		{
			if(LNetHelper.getInstance().getNetState() != 0)
			{
				if(!destroyed)
				{
					// Fixed multipart boundary shared by file and bitmap uploads.
					String boundary = "---------------------------7d4a6d158c9";
					// The file must exist and be a regular file, even when ins supplies the bytes,
					// because its name, path and length describe the part.
					if(!TextUtils.isEmpty(serviceUrl) && null != file && file.exists() && file.isFile())
					{
						MultipartBody multiBody = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM).addFormDataPart(file.getName(),file.getPath(),new RequestBody() {
							  
		                    @Override
		                    public MediaType contentType() {
		                        return MultipartBody.FORM;
		                    }
		  
		                    @Override
		                    public long contentLength() {
		                    	// LEncryptHelper reports the length to declare for this file. In
		                    	// the other branch the raw on-disk size is declared.
		                    	if(decrypt)
		                    		return LEncryptHelper.getInstance().getFileLength(file);
		                    	return file.length();
		                    }
		  
		                    @Override
		                    public void writeTo(BufferedSink bufferedSink) {
		                        if(null != bufferedSink)
			                    {
			                    	try
									{
			                           // A supplied stream is read in place of the file. Otherwise
			                           // a FileInputStream is opened on the file.
			                           InputStream iStream = ins;
			                           if(null == iStream)
			                        	   iStream = new FileInputStream(file);
			                           if(null != iStream)
			                           {
			                        	   boolean encrypted = false;
			                        	   if(decrypt)
			                        	       encrypted = LEncryptHelper.getInstance().isEncryptFile(file);
			                        	   // Decryption happens only when decrypt is requested and
			                        	   // LEncryptHelper recognises the file as encrypted;
			                        	   // every other case takes the plain byte copy below.
			                        	   if(decrypt && encrypted)
			                        	   {
			                        		   EncryptType type = LEncryptHelper.getInstance().getEncryptType(file);
			                        		   if(null != type)
			                        		   {
			                        			   // Decrypt progress is measured against the file's
			                        			   // size on disk. For example, total 4000 and rlen
			                        			   // 1000 give 1000 * 100 / 4000 = 25.
			                        			   final long total = file.length();
			                        			   LEncryptHelper.getInstance().Decrypt(type,iStream,bufferedSink.outputStream(),new LEncryptHelper.IEncryptProcess(){

													@Override
													public void onEncryptProcess(int inx, long rlen)
													{
														if(null != handler)
														    handler.onProcess(rlen * 100L / total,rlen);
													}});
			                        		   }
			                               }
			                        	   else
			                        	   {  
				                        	   byte[] buf = new byte[1024];
				                        	   int read = 0;
											   long rlen = 0;
											   // onStart is called only on the plain-copy path.
											   // Progress is rlen * 100 / clen: for clen 2000 and
											   // rlen 500 that is 50000 / 2000 = 25.
											   long clen = contentLength();
											   if(null != handler)
												   handler.onStart(clen);
							                   // The copy stops early if destroy is called during
							                   // the upload. Data that was not written leaves the
							                   // body shorter than the declared length.
							                   while(-1 != (read = iStream.read(buf)) && !destroyed)
							                   {
						                			bufferedSink.write(buf,0,read);
						                			rlen += read;
						                			if(null != handler)
					                        		{
					                        			// getCancle is polled after every 1024-byte chunk.
					                        			// Cancelling reports onError with a null exception
					                        			// and stops the copy.
					                        			if(!handler.getCancle())
					                        			    handler.onProcess(rlen * 100L / clen,rlen);
					                        			else
					                        			{
					                        				handler.onError("用户取消",null);
					                        				break;
					                        			}
					                        		}
					                			}
							                   bufferedSink.flush();
						                       iStream.close();
				                           }
			                           }
									}
			                    	catch(Exception e)
									{
			                    		// Exceptions inside writeTo are logged and passed to the
			                    		// handler but not rethrown, so OkHttp goes on to wait for
			                    		// the server's response.
			                    		LogHelper.getInstance().e(getClass(),"upload " + (null != file ? file.getName() : "file" ) + " error: " + Log.getStackTraceString(e));
			                    		if(null != handler)
			                    			handler.onError("文件上传失败",e);
									}
			                    }
		                    }
		                }).build();
						if(null != multiBody)
						{  
							// The request is tagged with the File, so cancel(file) matches by
							// File.equals, which compares paths.
							request = new Request.Builder().addHeader("User-Agent",getUserAgent()).url(serviceUrl).post(multiBody).tag(file).build();
							if(null != request)
							{
								OkHttpClient.Builder builder = getOkHttpBuilder();
								if(null != builder)
								{
								    // Ten-minute timeouts on the shared builder, for long
								    // transfers.
								    builder.connectTimeout(10L,TimeUnit.MINUTES);
								    builder.writeTimeout(10L,TimeUnit.MINUTES);
								    builder.readTimeout(10L,TimeUnit.MINUTES);
								    client = builder.build();
								    if(null != client)
								    {
								    	clients.add(client);
									    call = client.newCall(request);
								    }
								    if(null != call)
									{
										response = call.execute();
										logHeaders("upload file response",response);
										if(null != response)
										{
											// onComplete fires only for a 2xx status, before the
											// response body is read. Other statuses return null
											// with no handler call.
											if(response.isSuccessful())
											{
												if(null != handler)
													handler.onComplete();
												body = response.body();
												if(null != body)
												    return body.string();
										    }
										}
									}
								}
							}
						}
					}
				}
				else
				{
					LogHelper.getInstance().e(getClass(),"destroied upload call");
				}
			}
		}
		catch(Exception e){LogHelper.getInstance().e(getClass(),"upload file error: " + Log.getStackTraceString(e));}	
		finally
		{
			if(null != client)
			    clients.remove(client);
		    if(null != call && !call.isCanceled())
		    	call.cancel();
		    if(null != body)
		    	body.close();
		}
		return null;
	}
	
	private String uploadBitmapRequest(String serviceUrl,final Bitmap bitmap,String name,Bitmap.CompressFormat format,int percent,final ProcessHandler handler)
	{
		Request request = null;
		Call call = null;
		Response response = null;
	    ResponseBody body = null;
	    OkHttpClient client = null;
		try
		{
			if(LNetHelper.getInstance().getNetState() != 0)
			{
				if(!destroyed)
				{
					String boundary = "---------------------------7d4a6d158c9";
					if(!TextUtils.isEmpty(serviceUrl) && null != bitmap)
					{
						// A missing name becomes a 32-character hex UUID with a .png suffix,
						// whatever format is chosen.
						if(TextUtils.isEmpty(name))
							name=new StringBuilder(UUID.randomUUID().toString().replaceAll("-","")).append(".png").toString();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// A null format means PNG. A quality of 0 or less, or 100 or more, becomes
						// 100, so 0 gives 100 and 80 stays 80.
						bitmap.compress(null == format ? Bitmap.CompressFormat.PNG : format,0 >= percent || 100 <= percent ? 100 : percent,bos);
						final byte[] bytes = bos.toByteArray();
						// The whole compressed image is held in memory. Its byte count is the
						// exact declared length, so progress reaches 100 when every byte has been
						// written.
						final int length = bytes.length;
						bos.close();
						// The part name and the filename are both the chosen name.
						MultipartBody multiBody = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM).addFormDataPart(name,name,new RequestBody() {
							  
		                    @Override
		                    public MediaType contentType() {
		                        return MultipartBody.FORM;
		                    }
		  
		                    @Override
		                    public long contentLength() {
		                        
		                        return length;
		                    }
		  
		                    @Override
		                    public void writeTo(BufferedSink bufferedSink) {
		                    	if(null != bufferedSink)
			                    {
		                    		try
		         					{
		                    			// Streams the in-memory bytes in 1024-byte chunks with the
		                    			// same cancel and progress handling as the plain file
		                    			// copy.
		                    			InputStream body = new ByteArrayInputStream(bytes);
		                    			if(null != body)
		                    			{ 
			                        	   byte[] buf = new byte[1024];
			                        	   int read = 0;
										   long rlen = 0;
										   long clen = contentLength();
										   if(null != handler)
											   handler.onStart(clen);
							               while(-1 != (read = body.read(buf)) && !destroyed)
							               {
							            	     bufferedSink.write(buf,0,read);
						                		 rlen += read;
						                		 if(null != handler)
						                    	 {
						                    		if(!handler.getCancle())
						                    			handler.onProcess(rlen * 100L / clen,rlen);
						                    		else
						                    		{
						                    			handler.onError("用户取消",null);
						                    			break;
						                    		}
						                    	 }
						                	}
							               bufferedSink.flush();
			                        	   body.close();
			                           }
		         					}
			                        catch(Exception e){LogHelper.getInstance().e(getClass(),"upload bitmap error: " + Log.getStackTraceString(e));if(null != handler)handler.onError("文件上传失败",e);}
			                    }
		                    }
		                }).build();
						if(null != multiBody)
						{
							// Tagged with the Bitmap itself, so cancel must be passed the same
							// Bitmap object.
							request = new Request.Builder().addHeader("User-Agent",getUserAgent()).url(serviceUrl).post(multiBody).tag(bitmap).build();
							if(null != request)
							{
								OkHttpClient.Builder builder = getOkHttpBuilder();
								if(null != builder)
								{
									// Same ten-minute timeouts on the shared builder as the file
									// upload.
									builder.connectTimeout(10L,TimeUnit.MINUTES);
								    builder.writeTimeout(10L,TimeUnit.MINUTES);
								    builder.readTimeout(10L,TimeUnit.MINUTES);
								    client = builder.build();
								    if(null != client)
								    {
								    	clients.add(client);
									    call = client.newCall(request);
								    }
								    if(null != call)
									{
										response = call.execute();
										logHeaders("upload bitmap response",response);
										if(null != response)
										{
											if(response.isSuccessful())
											{
												if(null != handler)
													handler.onComplete();
												body = response.body();
												if(null != body)
												    return body.string();
										    }
										}
									}
								}
							}
						}
					}
				}
				else
				{
					LogHelper.getInstance().e(getClass(),"destroied uploadBitmap call");
				}
			}
		}
		catch(Exception e){LogHelper.getInstance().e(getClass(),"upload bitmap error: " + Log.getStackTraceString(e));}	
		finally
		{
			if(null != client)
			    clients.remove(client);
		    if(null != call && !call.isCanceled())
		    	call.cancel();
		    if(null != body)
		    	body.close();
		}
		return null;
	}
	
	/**
	 * Fixed identifier for this client implementation.
	 */
	@Override
	public String getName(){
		return "okhttp3Client";
	}

	/**
	 * Ignores its argument; each request builds its own client from the shared builder.
	 */
	@Override
	public <T> void setHttpClient(T client)
	{

	}
	
	/**
	 * Converts the stored OkHttp cookies to java.net.HttpCookie. It returns null, not an empty
	 * list, when no cookies are stored.
	 */
	@Override
	public List<HttpCookie> getHttpCookies()
	{
		try
		{
			if(null != cookies && 0 < cookies.size())
			{
				List<HttpCookie> cs = new ArrayList<HttpCookie>();
				for(int i=0;i<cookies.size();i++)
				{
					Cookie ck = cookies.get(i);
					if(null != ck)
					{
						HttpCookie cookie = new HttpCookie(ck.name(),ck.value());
						cookie.setPath(ck.path());
						cookie.setDomain(ck.domain());
						// Max age is the seconds left until expiry. For example, 90000 ms ahead
						// gives 90, and an expired cookie gives a negative value.
						cookie.setMaxAge((ck.expiresAt() - System.currentTimeMillis()) / 1000L);
						cs.add(cookie);
					}
				}
				return cs;
			}
		}
		catch(Exception e){}
		return null;
	}
	
	/**
	 * Affects only URLs built afterwards. The cached sid is kept.
	 */
	@Override
	public void setServerUrl(String serviceUrl)
	{ 
		serverUrl = serviceUrl;
	}
	
	@Override
	public String getServerUrl()
	{ 
		return serverUrl;
	}
	
	@Override
	public void setServiceName(String service)
	{ 
		serviceName = service;
	}
	
	/**
	 * Takes effect only if the builder has not been created yet, since the proxy is read once, in
	 * getOkHttpBuilder.
	 */
	@Override
	public void setProxy(Proxy px){
		proxy = px;
	}
	
	@Override
	public String getServiceName()
	{ 
		return serviceName;
	}
	
	/**
	 * Allows requests again after destroy, forces a new session id on the next RPC, and cancels
	 * every registered call. Task lists and cookies are kept.
	 */
	@Override
	public void reset()
	{
		destroyed = false;
		sid = null;
		cancelAll();
	}
	
	/**
	 * The flag is set first so that running copy loops and new requests stop. Then in-flight calls
	 * are cancelled and all three task lists are emptied.
	 */
	@Override
	public void destroy()
	{
		destroyed = true;
		cancelAll();
		clearNetTask();
		clearTimeoutTask();
		clearUpdateTask();
	}
	
	/**
	 * Synchronized, so concurrent RPCs wait for one fetch and then reuse its result. The whole
	 * response body of the type=997 request is taken as the session id.
	 */
	@Override
	public synchronized String getsid()
	{
		try
		{
			if(!TextUtils.isEmpty(sid))
				return sid;
			// start bounds the retries. After the first failure, up to four more attempts run 500
			// ms apart, and retrying stops once connectTimeout (10000 ms by default) has passed
			// since start.
			long start = System.currentTimeMillis();
			// A random four-character _z value makes each attempt's URL, and so its tag,
			// different.
			sid = call(new StringBuilder(String.valueOf(serverUrl)).append("LEAP/Service/RPC/RPC.DO?type=997&_z=").append(UUID.randomUUID().toString().replaceAll("-","").substring(0,4)).toString());
			if(TextUtils.isEmpty(sid))
			{
				long current = System.currentTimeMillis(); 
				// Example: a first attempt that fails after 10000 ms or more returns null at once,
				// without any retry.
				if(current - start >= connectTimeout)
					return null;
				for(int i=0;i<4;i++)
				{
					Thread.sleep(500L);	
					sid = call(new StringBuilder(String.valueOf(serverUrl)).append("LEAP/Service/RPC/RPC.DO?type=997&_z=").append(UUID.randomUUID().toString().replaceAll("-","").substring(0,4)).toString());
					if(!TextUtils.isEmpty(sid))
						return sid;
					current = System.currentTimeMillis(); 
					if(current - start >= connectTimeout)
						return null;
				}
			}
	    }
		catch(Exception e)
		{
			LogHelper.getInstance().e(getClass(),"getsid error: " + Log.getStackTraceString(e));
		}
		return sid;
	}
	
	/**
	 * Empties the update task list; destroy calls this along with the other two clear methods.
	 */
	public void clearUpdateTask()
	{
		try
		{
			if(null != updateTasks)
				updateTasks.clear();
		}
		catch(Exception e){}
	}
	
	/**
	 * Removes one registered update task, compared by equals.
	 */
	@Override
	public void removeUpdateTask(Runnable task)
	{
		try
		{
			if(null != updateTasks && null != task && updateTasks.contains(task))
				updateTasks.remove(task);
		}
		catch(Exception e){}
	}
	
	/**
	 * Registers a task to run when the server reports busy. Null and already-registered tasks are
	 * ignored.
	 */
	@Override
	public void addUpdateTask(Runnable task)
	{
		try
		{
			if(null != updateTasks && null != task && !updateTasks.contains(task))
				updateTasks.add(task);
		}
		catch(Exception e){}
	}
	
	public void clearTimeoutTask()
	{
		try
		{
			if(null != timeoutTasks)
				timeoutTasks.clear();
		}
		catch(Exception e){}
	}
	
	/**
	 * Registers a task to run on error headers. Null and duplicate tasks are ignored.
	 */
	@Override
	public void addTimeoutTask(Runnable task)
	{
		try
		{
			if(null != timeoutTasks && null != task && !timeoutTasks.contains(task))
				timeoutTasks.add(task);
		}
		catch(Exception e){}
	}
	
	public void clearNetTask()
	{
		try
		{
			if(null != netTasks)
				netTasks.clear();
		}
		catch(Exception e){}
	}
	
	/**
	 * Registers a task to run whenever a call in executeCall throws. Null and duplicate tasks are
	 * ignored.
	 */
	@Override
	public void addNetTask(Runnable task)
	{
		try
		{
			if(null != netTasks && null != task && !netTasks.contains(task))
				netTasks.add(task);
		}
		catch(Exception e){}
	}
	
	/**
	 * Cancels queued and running calls whose tag equals key on every registered client. Tags are
	 * the RPC method name, the URL for plain, form and download calls, the File for file uploads
	 * and the Bitmap for bitmap uploads.
	 */
	@Override
	public void cancel(Object key)
	{
		try
		{
			if(null != key && null != clients && 0 < clients.size())
			{
				for(OkHttpClient c : clients)
				{
					for(Call call : c.dispatcher().queuedCalls())
					{
						Request request = call.request();
						if(null != request && null != request.tag() && key.equals(request.tag()))
						{
							if(!call.isCanceled())
								call.cancel();
						}
					}
					// execute() calls are tracked by the dispatcher as running synchronous calls,
					// so this loop is the one that reaches them.
					for(Call call : c.dispatcher().runningCalls())
					{
						Request request = call.request();
						if(null != request && null != request.tag() && key.equals(request.tag()))
						{
							if(!call.isCanceled())
								call.cancel();
						}
					}
				}
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Cancels every queued and running call on every registered client. The probe in check is
	 * never registered, so it is not reached.
	 */
	@Override
	public void cancelAll()
	{
		try
		{
			if(null != clients && 0 < clients.size())
			{
				for(OkHttpClient c : clients)
				{
					for(Call call : c.dispatcher().queuedCalls())
					{
						if(!call.isCanceled())
							call.cancel();
					}
					for(Call call : c.dispatcher().runningCalls())
					{
						if(!call.isCanceled())
							call.cancel();
					}
				}
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Probes the server by sending a GET to the base URL plus health.
	 */
	@Override
	public boolean check()
	{
		try
		{
			if(LNetHelper.getInstance().getNetState() != 0)
			{
				if(!destroyed)
				{
					OkHttpClient.Builder builder = getOkHttpBuilder();
					if(null != builder)
					{
						// Short timeouts on the shared builder keep the probe quick: 2 s to
						// connect, 1 s for read and write.
						builder.connectTimeout(2000L,TimeUnit.MILLISECONDS);
						builder.writeTimeout(1000L,TimeUnit.MILLISECONDS);
						builder.readTimeout(1000L,TimeUnit.MILLISECONDS);
						OkHttpClient client = builder.build();
						if(null != client)
						{
							Request request = new Request.Builder().addHeader("User-Agent",getUserAgent()).url(new StringBuilder(String.valueOf(serverUrl)).append("health").toString()).build();
							if(null != request)
							{
								Call call = client.newCall(request);
								if(null != call)
								{
									Response response = call.execute();
									if(null != response)
										response.close();
									// Any status below 500 counts as reachable, so 404 gives true
									// and 503 gives false. Exceptions, no network and a destroyed
									// client give false.
									if(null != response && 500 > response.code())
										return true;
								}
							}
						}
					}
				}
				else
				{
					LogHelper.getInstance().e(getClass(),"destroied check call");
				}
			}
		}
		catch(Exception e){}
		return false;
	}

	/**
	 * Sends a request to a full URL with no service, method or arguments and returns the raw body
	 * text. The URL is also the tag.
	 */
	@Override
	public String call(String serviceUrl)
	{
		return callRpc(serviceUrl,this.connectTimeout,this.readTimeout,this.writeTimeout,serviceUrl,null,null);
	}

	/**
	 * Uses the default service name and the default timeouts.
	 */
	@Override
	public <P,T> T call(String method,Class<T> cls,P... args)
	{
		return call(serviceName,method,cls,args);
	}

	@Override
	public <P,T> T call(String service,String method,Class<T> cls,P... args)
	{
		return call(this.connectTimeout,this.readTimeout,this.writeTimeout,service,method,cls,args);
	}

	/**
	 * Uses the default service with the caller's timeouts.
	 */
	@Override
	public <P,T> T call(long connectTimeoutMillis,long readTimeoutMillis,long writeTimeoutMillis,String method,Class<T> cls,P... args)
	{
		return call(connectTimeoutMillis,readTimeoutMillis,writeTimeoutMillis,serviceName,method,cls,args);
	}

	/**
	 * Full RPC path: fetch or reuse the session id, post the form to RPC.DO, and unwrap the
	 * JSON-RPC envelope into cls. Any failure or empty result gives null.
	 */
	@Override
	public <P,T> T call(long connectTimeoutMillis,long readTimeoutMillis,long writeTimeoutMillis,String service,String method,Class<T> cls,P... args)
	{
		try
		{
			// getsid may block and retry before the request is sent. The call is tagged with the
			// method name.
			String response = callRpc(method,connectTimeoutMillis,readTimeoutMillis,writeTimeoutMillis,new StringBuilder(String.valueOf(serverUrl)).append("LEAP/Service/RPC/RPC.DO?sid=").append(getsid()).toString(),service,method,args);
			if(!TextUtils.isEmpty(response))
			{ 
				if(FrameworkManager.getInstance().getDebug())
				    LogHelper.getInstance().i(getClass(),"response " + method + " " + response);
				// The response is parsed into JSONRPCResult first. Its result string is then
				// deserialised again, this time into cls.
				JSONRPCResult result = LSerializeHelper.getInstance().DeSerialize(response,JSONRPCResult.class);
				if(null != result)
				{
					String data = result.getResult();
					if(!TextUtils.isEmpty(data))
					{
						if(FrameworkManager.getInstance().getDebug())
						    LogHelper.getInstance().i(getClass(),"result " + method + " " + data);
						return LSerializeHelper.getInstance().DeSerialize(data,cls);
					}
				}
			}
			else
			{
				if(FrameworkManager.getInstance().getDebug())
				    LogHelper.getInstance().e(getClass(),"response " + method + " null");
			}
		}
		catch(Exception e){}
		return null;
	}
	
	/**
	 * Posts the map as form fields to a full URL using the default timeouts.
	 */
	@Override
	public String call(String serviceUrl,Map<String,String> params)
	{
		return call(this.connectTimeout,this.readTimeout,this.writeTimeout,serviceUrl,params);
	}

	@Override
	public String call(long connectTimeoutMillis,long readTimeoutMillis,long writeTimeoutMillis,String serviceUrl,Map<String,String> params)
	{
		// Calls already tagged with this URL are cancelled first, so only the latest form call to
		// a URL keeps running.
		cancel(serviceUrl);
		return executeCall(serviceUrl,connectTimeoutMillis,readTimeoutMillis,writeTimeoutMillis,serviceUrl,buildFormBody(params));
	}
	
	/**
	 * Downloads a whole response body into memory. It returns null when the download fails, is
	 * cancelled or is destroyed while reading.
	 */
	@Override
	public byte[] download(String serviceUrl)
	{
		byte[] result = null;
		OkHttpClient client = null;
		Response response = null;
		ResponseBody body = null;
		Call call = null;
		try
		{
			if(LNetHelper.getInstance().getNetState() != 0)
			{
				if(!destroyed)
				{
					if(!TextUtils.isEmpty(serviceUrl))
					{
						OkHttpClient.Builder builder = getOkHttpBuilder();
						if(null != builder)
						{
							builder.connectTimeout(10L,TimeUnit.MINUTES);
						    builder.writeTimeout(10L,TimeUnit.MINUTES);
						    builder.readTimeout(10L,TimeUnit.MINUTES);
							client = builder.build();
							if(null != client)
							{
								clients.add(client);
								// Connection: close stops the connection being reused after this
								// transfer. The URL is the tag for cancel.
								Request request = new Request.Builder().addHeader("User-Agent",getUserAgent()).url(serviceUrl).header("Connection","close").tag(serviceUrl).build();
								if(null != request)
								{
									call = client.newCall(request);
									if(null != call)
									{
									    response = call.execute();
									    logHeaders("download url response",response);
									    if(null != response && response.isSuccessful())
										{ 
											body = response.body();
											InputStream input = null;
											if(null != body)
											{
												input = body.byteStream();
											}
									    	if(null != input)
									        {
											    ByteArrayOutputStream bos = new ByteArrayOutputStream();
											    byte[] buffer = new byte[1024];
				                            	int read = 0;
				                            	while(-1 != (read = input.read(buffer)))
				                            	{
				                            		// Both checks run before each chunk is stored, so
				                            		// cancel or destroy drops the partial data and
				                            		// returns null.
				                            		if(destroyed)
				                            			return null;
				                            		if(call.isCanceled())
				                            			return null;
				                            		bos.write(buffer,0,read);
				                            	}
				                            	result = bos.toByteArray();
				                            	bos.close();
				                            	input.close();
									        }
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e){LogHelper.getInstance().e(getClass(),"download " + serviceUrl + " error: " + Log.getStackTraceString(e));}
		finally
		{
			if(null != client)
				clients.remove(client);
		    if(null != call && !call.isCanceled())
		    	call.cancel();
		    if(null != body)
		    	body.close();
		}
		return result;
	}
	
	/**
	 * Downloads straight into the file with no progress handler, no preprocessing and no
	 * encryption.
	 */
	@Override
	public boolean download(String serviceUrl,File file)
	{
		return download(serviceUrl,file,null,null,null);
	}

	@Override
	public boolean download(String serviceUrl,File file,ProcessHandler handler,LDownloadFileProgressHandler dHandler,OutputStream stream)
	{
		return download(serviceUrl,file,handler,dHandler,stream,null);
	}
	
	/**
	 * Downloads into the file or into the caller's stream. Progress, cancellation and per-chunk
	 * preprocessing are optional, and an optional EncryptType encrypts the bytes as they are
	 * written. It returns true only after the body has been fully copied.
	 */
	@Override
	public boolean download(String serviceUrl,File file,ProcessHandler handler,LDownloadFileProgressHandler dHandler,OutputStream stream,EncryptType type)
	{
		Response response = null;
		OutputStream ous = null;
		ResponseBody body = null;
		Call call = null;
		OkHttpClient client = null;
		try
		{
			if(LNetHelper.getInstance().getNetState() != 0)
			{
				if(!destroyed)
				{
					if(!TextUtils.isEmpty(serviceUrl) && null != file)
					{
					    // Creates any missing parent directories before the file is opened.
					    file.getParentFile().mkdirs();
					    // Resume a plain file download from 1024 bytes before its current end
				        long rp = 0;
				        // Resuming is only tried for plain file output; for example, a 5000-byte
				        // file asks for bytes=3976-. Writing to a stream or encrypting always asks
				        // for bytes=0-.
				        if(null == stream && null == type && 1024 < file.length())
				        	rp = file.length() - 1024;
					    OkHttpClient.Builder builder = getOkHttpBuilder();
						if(null != builder)
						{
						    builder.connectTimeout(10L,TimeUnit.MINUTES);
						    builder.writeTimeout(10L,TimeUnit.MINUTES);
						    builder.readTimeout(10L,TimeUnit.MINUTES);
							client = builder.build();
							if(null != client)
							{
								clients.add(client);
								// The Range header is always sent, as bytes=0- for a fresh
								// download. The URL is the tag.
								Request request = new Request.Builder().addHeader("User-Agent",getUserAgent()).url(serviceUrl).tag(serviceUrl).header("RANGE","bytes=" + rp +"-").header("Connection","close").build();
								if(null != request)
								{
					                call = client.newCall(request);
									if(null != call)
								    {
									    response = call.execute();
									    logHeaders("download file response",response);
									    if(null != response && response.isSuccessful())
										{ 
									    	int code = response.code();
									    	// A 2xx status other than 200 or 206 reports onError
									    	// and returns false.
									    	if(200 == code || 206 == code)
									    	{
												long totalLength = 0;
												long readBytes = 0;
												
											    if(200 == code)
											    {
													// A 200 carries the whole file, so its length is the total.
													totalLength = response.body().contentLength();
													// Resetting rp makes the file below be truncated and
													// rewritten from the start.
													rp = 0;
												}
												else if(206 == code)
												{
													String ranges = response.header("Content-Range");
													if(!TextUtils.isEmpty(ranges))
													{
														// Drops the first six characters, the "bytes " unit
														// prefix, of a header such as "bytes
														// 1000-4999/5000".
														ranges = ranges.substring(6);
												    	if(-1 < ranges.indexOf("-"))
												    	{
												    		String[] rs = ranges.split("-");
												    		if(null != rs)
												    		{
												    			// For "1000-4999/5000" the split gives "1000" and
												    			// "4999/5000", so rp becomes 1000 and totalLength
												    			// becomes 5000.
												    			if(0 < rs.length)
												    				rp = Long.parseLong(rs[0]); 
												    			if(1 < rs.length)
												    			{
													    			if(1 <= rs[1].indexOf('/'))
													    			{
													    				totalLength = Long.parseLong(rs[1].split("/")[1]);
													    			}
												    			}
												    		}
												    	}
												    	else
												    	{
												    		rp = Long.parseLong(ranges);
												    	}
													}
												}
												// With no known total (a 200 without a length, or a
												// Content-Range with no "/total"), the handler gets
												// onError and false is returned.
												if(0 < totalLength)
												{
													if(null != handler)
														handler.onStart(totalLength);
										    		// The caller's stream is written to as given; the
										    		// file itself is only used for its name.
										    		if(null != stream)
									    		        ous = stream;
										    		else
										    		{
									                   final RandomAccessFile raf = new RandomAccessFile(file,"rw");
									                   if(null != raf)
									                   {
									                	   // The file is truncated to rp and written from
									                	   // there. Bytes after the resume point are discarded
									                	   // and replaced by the server's data.
									                	   if(0 < rp)
									                	   {
										                      raf.setLength(rp);
										                	  raf.seek(rp);
									                	   }
									                	   else
									                		  raf.setLength(0);
									                   }		
									                   // The stream shares the RandomAccessFile's
									                   // descriptor and position, so writes begin at rp.
									                   // Its close also closes the RandomAccessFile.
									                   ous = new FileOutputStream(raf.getFD())
									                   {
										                    @Override
										                    public void close() throws IOException
										                    {
										           	            super.close();
										           	            raf.close();
										                    }
										               };
										    		}
										    		if(null != ous)
									                {
											    		body = response.body();
												        InputStream ins = null;
														if(null != body)
														{
														    ins = body.byteStream();
														}
														if(null != ins)
												        {
															if(null != type)
															{
																final long total = totalLength;
																// The encrypting copy reports progress against the
																// full length. For example, 2500 of 5000 bytes gives
																// 2500 / 50 = 50.
																LEncryptHelper.getInstance().Encrypt(type,totalLength,ins,ous,new LEncryptHelper.IEncryptProcess() {
																	 
																	@Override
																	public void onEncryptProcess(int index, long readBytes) 
																	{
																		if(null != handler)
														        	    {
														        	    	float per = (float)readBytes / ((float)total / 100.0f);
														        	    	handler.onProcess((long)per,readBytes);
														        	    }	
																	}
															    });
															}
															else
															{ 
													            byte[] buffer = new byte[1024];
											                	int read = 0;
											                	// Before each 1024-byte chunk, destroy, call
											                	// cancellation and the handler's cancel flag are
											                	// checked, and false is returned. Whatever has
											                	// already been written stays in the file, so a later
											                	// call can resume from it.
											                	while(-1 != (read = ins.read(buffer)))
											                	{
											                		if(destroyed)
											                			return false;
											                		if(call.isCanceled())
											                			return false;
											                		if(null != handler)
											                		{
											                    		if(handler.getCancle())
											                    		{
											                    			handler.onError("用户取消下载",null);
											                    			return false;
											                    		}
											                    	}
											                		// preprocess may return a different buffer; the
											                		// bytes written are the first read bytes of what it
											                		// returns.
											                		if(null != dHandler)
														            	buffer = dHandler.preprocess(buffer,read,file.getName());
											                		ous.write(buffer,0,read);
											                		readBytes += read;
											                		if(0 < read && null != handler)
											                		{
											                    		// Progress counts the resumed offset. For example,
											                    		// rp 1000 plus 1500 read out of 5000 gives 2500 / 50
											                    		// = 50.
											                    		long rl = readBytes + rp;
											                    		long percent = (long)((float)rl / ((float)totalLength / 100.0f));
											                    		handler.onProcess(percent,rl);
											                    	}
											                	}
															}
															// onComplete is called once the body has been fully
															// copied, either by the encrypting copy or by the
															// plain loop.
															if(null != handler)
																handler.onComplete();
											                if(FrameworkManager.getInstance().getDebug())
								                        		LogHelper.getInstance().i(getClass(),"download file: " + file.getAbsolutePath() + " ok");
								                            return true;
												        }
									                }
									            }
												else
												{
													if(null != handler)
														handler.onError("下载失败",null);
												}
									    	}
									    	else
									    	{
									    		if(null != handler)
									    			handler.onError("请求失败",null);
									    	}
									    }
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			LogHelper.getInstance().e(getClass(),"download file error: " + Log.getStackTraceString(e));
			// Any exception, including one from parsing Content-Range, is logged and passed to the
			// handler, and false is returned.
			if(null != handler)
				handler.onError("错误",e);
		}
		finally
		{
			// The client is unregistered, the call ended and the body closed on every exit,
			// success or not.
			if(null != client)
				clients.remove(client);
		    if(null != call && !call.isCanceled())
		    	call.cancel();
		    if(null != body)
		    	body.close();
		    // The file stream is ours to close; a caller's stream is left open.
		    if(null != ous && ous != stream)
		    {
		    	try
		    	{
		    		ous.close();
		    	}
		    	catch(IOException e){}
		    }
		}
		return false;
	}
	
	/**
	 * Uploads to a full URL, with decryption of encrypted files on by default.
	 */
	@Override
	public String uploadFile(String serviceUrl,File file)
	{
		return uploadFileRequest(serviceUrl,file,null,null,true);
	}
	
	@Override
	public String uploadFile(String serviceUrl,File file,ProcessHandler handler)
	{
		return uploadFileRequest(serviceUrl,file,handler,null,true);
	}
	
	@Override
	public String uploadFile(String serviceUrl,File file,ProcessHandler handler,InputStream ins)
	{
		return uploadFileRequest(serviceUrl,file,handler,ins,true);
	}
	
	/**
	 * encrypted is passed as the decrypt flag: true makes encrypted files upload decrypted.
	 */
	@Override
	public String uploadFile(String serviceUrl,File file,ProcessHandler handler,InputStream ins,boolean encrypted)
	{
		return uploadFileRequest(serviceUrl,file,handler,ins,encrypted);
	}
	
	/**
	 * Uploads to the RPC upload endpoint (type=3) with extra query text and decryption on.
	 */
	@Override
	public String uploadFile(File file,String params)
	{
		return uploadFile(file,params,null,null);
	}
	
	@Override
	public String uploadFile(File file,String params,ProcessHandler handler)
	{
		return uploadFile(file,params,handler,null);
	}
	
	@Override
	public String uploadFile(File file,String params,ProcessHandler handler,InputStream ins)
	{
		return uploadFile(file,params,handler,ins,true);
	}
	
	@Override
	public String uploadFile(File file,String params,ProcessHandler handler,InputStream ins,boolean encrypted)
	{
		try
		{
			// Example: params "a=1" gives base + LEAP/Service/RPC/RPC.DO?type=3&a=1. params is
			// appended as given, without URL encoding.
			String serviceUrl = new StringBuilder(String.valueOf(serverUrl)).append("LEAP/Service/RPC/RPC.DO?type=3").toString();
			if(null != params && !"".equals(params))
				serviceUrl = new StringBuilder(serviceUrl).append("&").append(params).toString();
			return uploadFileRequest(serviceUrl,file,handler,ins,encrypted);
		}
		catch(Exception e){}
		return null;
	}
	
	/**
	 * Uploads a bitmap as PNG at quality 100 under a generated name to a full URL.
	 */
	@Override
	public String uploadBitmap(String serviceUrl,Bitmap bitmap)
	{
		return uploadBitmapRequest(serviceUrl,bitmap,null,null,0,null);
	}
	
	@Override
	public String uploadBitmap(String serviceUrl,Bitmap bitmap,String name)
	{
		return uploadBitmapRequest(serviceUrl,bitmap,name,null,0,null);
	}
	
	/**
	 * Sends the bitmap to the URL as given, with the caller's name, format, quality and progress
	 * handler.
	 */
	@Override
	public String uploadBitmap(String serviceUrl,Bitmap bitmap,String name,Bitmap.CompressFormat format,int percent,String params,ProcessHandler handler)
	{
		return uploadBitmapRequest(serviceUrl,bitmap,name,format,percent,handler);
	}

	/**
	 * These overloads fill in defaults (null name, null format, quality 0 which becomes 100, null
	 * handler) and send to the type=3 endpoint.
	 */
	@Override
	public String uploadBitmap(Bitmap bitmap,String params)
	{
		return uploadBitmap(bitmap,null,params);
	}
	
	@Override
	public String uploadBitmap(Bitmap bitmap,String params,ProcessHandler handler)
	{
		return uploadBitmap(bitmap,null,null,0,params,handler);
	}
	
	@Override
	public String uploadBitmap(Bitmap bitmap,String name,String params)
	{
		return uploadBitmap(bitmap,name,null,0,params,null);
	}
	
	@Override
	public String uploadBitmap(Bitmap bitmap,String name,String params,ProcessHandler handler)
	{
		return uploadBitmap(bitmap,name,null,0,params,handler);
	}
	
	@Override
	public String uploadBitmap(Bitmap bitmap,String name,Bitmap.CompressFormat format,String params)
	{
		return uploadBitmap(bitmap,name,format,0,params,null);
	}
	
	@Override
	public String uploadBitmap(Bitmap bitmap,String name,Bitmap.CompressFormat format,int percent,String params)
	{
		return uploadBitmap(bitmap,name,format,percent,params,null);
	}
	
	/**
	 * name becomes the part name and params is appended to the query.
	 */
	@Override
	public String uploadBitmap(Bitmap bitmap,String name,Bitmap.CompressFormat format,int percent,String params,ProcessHandler handler)
	{
		try
		{
			// Same URL construction as the file upload: the type=3 endpoint, then "&" and params
			// when params is non-empty.
			String serviceUrl = new StringBuilder(String.valueOf(serverUrl)).append("LEAP/Service/RPC/RPC.DO?type=3").toString();
			if(null != params && !"".equals(params))
				serviceUrl = new StringBuilder(serviceUrl).append("&").append(params).toString();
			return uploadBitmapRequest(serviceUrl,bitmap,name,format,percent,handler);
		}
		catch(Exception e){}
		return null;
	}
	
	/**
	 * Sends a type=999 request to the server and discards the reply and any failure. It does not
	 * mark the client destroyed or cancel anything.
	 */
	@Override
	public void close()
	{
		try
		{
			call(new StringBuilder(String.valueOf(serverUrl)).append("LEAP/Service/RPC/RPC.DO?type=999").toString());
		}
		catch(Exception e){}
	}
	
	/**
	 * Debug-only listener that logs connect, TLS handshake and whole-call durations. One instance
	 * is set on the builder, so every client and call built from it records into the same three
	 * start-time fields.
	 */
	public class TimingListener extends EventListener
	{
		 private long callStartTime = 0;
		 private long connectStartTime = 0;
		 private long secureConnectStartTime = 0;
		 
		 @Override
		 public void connectStart(Call call,InetSocketAddress inetSocketAddress,Proxy proxy)
		 {
			super.connectStart(call,inetSocketAddress,proxy);
			connectStartTime = System.currentTimeMillis();
		 }
		
		 /**
		  * Logs the milliseconds since the last connectStart seen by this listener.
		  */
		 @Override
		 public void connectEnd(Call call,InetSocketAddress inetSocketAddress,Proxy proxy,Protocol protocol)
		 {
		    super.connectEnd(call,inetSocketAddress,proxy,protocol);
		    long connectTime = System.currentTimeMillis() - connectStartTime;
		    LogHelper.getInstance().i(getClass(),"conn " + connectTime + "ms ");
		 }
		
		 @Override
		 public void secureConnectStart(Call call)
		 {
			super.secureConnectStart(call);
			secureConnectStartTime = System.currentTimeMillis();
		 }
		
		 /**
		  * Logs the TLS handshake time with the same conn prefix as the TCP connect time.
		  */
		 @Override
		 public void secureConnectEnd(Call call,Handshake handshake)
		 {
		    super.secureConnectEnd(call,handshake);
		    long connectTime = System.currentTimeMillis() - secureConnectStartTime;
		    LogHelper.getInstance().i(getClass(),"conn " + connectTime + "ms ");
		 }
		
		 @Override
		 public void connectFailed(Call call,InetSocketAddress inetSocketAddress,Proxy proxy,Protocol protocol,IOException ioe)
		 {
		    super.connectFailed(call,inetSocketAddress,proxy,protocol,ioe);
		    LogHelper.getInstance().e(getClass(),"conn failed " + Log.getStackTraceString(ioe));
		 }
		
		 @Override
		 public void callStart(Call call)
		 {
			super.callStart(call);
			callStartTime = System.currentTimeMillis();
		 }
		
		 /**
		  * Logs total call time, the URL and the request body text. Any failure while building the
		  * log line is ignored.
		  */
		 @Override
		 public void callEnd(Call call)
		 {
			try
			{
				super.callEnd(call);
			    Request request = call.request();
			    if(null != request)
			    {
			        long callTime = System.currentTimeMillis() - callStartTime;
				    LogHelper.getInstance().i(getClass(),"request " + callTime + "ms " + request.url() + " " + readRequestBody(request));
			    }
			}
			catch(Exception e){}
		}
		
		@Override
		public void callFailed(Call call,IOException ioe)
		{
			super.callFailed(call,ioe);
		    LogHelper.getInstance().e(getClass(),"call failed " + Log.getStackTraceString(ioe));
		}
	}
}
