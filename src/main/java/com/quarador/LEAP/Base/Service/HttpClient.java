/*
 * Wraps one lazily built OkHttp 2 client so the app can talk to a LEAP RPC server: form-encoded
 * RPC posts, plain form posts, multipart uploads of files and bitmaps, and whole-body or ranged
 * file downloads. Each request path gets the shared client from getOkHttpClient, sets timeouts on
 * it, registers its Call in calls so cancelAll can reach it, and removes and cancels that call in
 * a finally block. RPC calls first obtain a session id through getsid, which posts to the RPC
 * endpoint itself through call(String), and then send buildRpcBody's form through postRequest.
 * postRequest reads response headers and fires the registered timeout, update or net task lists,
 * with two flags that hold off repeated firing until a successful response clears them. Cookies
 * live in one store shared by every client built here, and reset clears them together with the
 * session id and the client.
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
import com.squareup.okhttp.Call;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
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
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.Proxy;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * Implements IClient over OkHttp 2; one instance holds one server URL, session id, cookie store
 * and client, and every request it makes shares them.
 */
public class HttpClient implements IClient
{
	/**
	 * Built on first use by getOkHttpClient and set to null by reset, so the next request rebuilds
	 * it with the proxy and cookie store current at that time.
	 */
	private OkHttpClient client = null;
	/**
	 * Read only when the client is built; a setProxy call after that has effect only once reset
	 * clears the client.
	 */
	private Proxy proxy = null;
	/**
	 * Backs the CookieManager of every client built here with ACCEPT_ALL, so cookies survive
	 * client rebuilds and are cleared by reset.
	 */
	private final LCookieStore cookieStore = new LCookieStore();
	/**
	 * Base address with paths such as LEAP/Service/RPC/RPC.DO and health appended directly, with
	 * no separator added, so it is expected to end with a slash.
	 */
	private String serverUrl = null;
	/**
	 * Session id cached by getsid; while null or empty, the next RPC call fetches a new one.
	 */
	private String sid = null;
	/**
	 * Default service used by the call overloads that take no service argument.
	 */
	private String serviceName = "leap";
	/**
	 * Built once by getUserAgent from the device build fields and sent on every request.
	 */
	private String userAgent = null;
	/**
	 * 连接时间
	 */
	private long connectTimeout = 10000;
	/**
	 * 读取时间
	 */
	private long readTimeout = 5000;
	/**
	 * 写入时间
	 */
	private long writeTimeout = 5000;
	/**
	 * Set when an lr_msg_code 599 header fires the update tasks; while it is set, further 599
	 * responses skip that branch and go on to normal handling. Any successful response clears it.
	 */
	private boolean error599Reported = false;
	/**
	 * Set when an error header fires the timeout tasks, so they run once per run of failures; a
	 * successful response clears it. Unlike the 599 flag, the request still returns null while
	 * this one is set.
	 */
	private boolean serverErrorReported = false;
	/**
	 * Callbacks fired by the 599 header; addUpdateTask skips duplicates by equals.
	 */
	private final List<Runnable> updateTasks = new ArrayList<Runnable>();
	/**
	 * Callbacks fired by the error -1 header or an 88888 last-error-code header.
	 */
	private final List<Runnable> timeoutTasks = new ArrayList<Runnable>();
	/**
	 * Callbacks fired each time postRequest catches an exception, such as a connect failure or
	 * timeout.
	 */
	private final List<Runnable> netTasks = new ArrayList<Runnable>();
	/**
	 * Running calls, for cancelAll; okhttp 2 can cancel only by tag.
	 */
	private final List<Call> calls = new CopyOnWriteArrayList<Call>();

	/**
	 * Only stores the base URL; no OkHttpClient is built until the first request.
	 */
	public HttpClient(String url)
	{
		serverUrl = url;
	}

	/**
	 * Prints every response header through LogHelper, and only in debug mode; any exception while
	 * logging is swallowed so it cannot affect the request.
	 */
	private void logHeaders(String tag, Response response)
	{
		try
		{
			if(response != null)
			{
				if(FrameworkManager.getInstance().getDebug())
				{
					Headers headers = response.headers();
					if(headers != null)
					{
						LogHelper.getInstance().i(getClass(), "-----------------" + tag + " headers-----------------");
						for(int i = 0; i < headers.size(); i++)
						{
							LogHelper.getInstance().i(getClass(), headers.name(i) + ": " + headers.value(i));
						}
						LogHelper.getInstance().i(getClass(), "----------------------------------");
					}
				}
			}
		}catch(Exception e)
		{
			
		}finally
		{
		}
	}

	/**
	 * Runs the update tasks in registration order on the calling thread; an exception from one
	 * task stops the rest and is swallowed.
	 */
	private void runUpdateTasks()
	{
		try
		{
			if(updateTasks != null)
			{
				for(Runnable task : updateTasks)
				{
					task.run();
				}
			}
		}catch(Exception e)
		{
		}
	}

	/**
	 * Same pattern as runUpdateTasks, for the timeout list.
	 */
	private void runTimeoutTasks()
	{
		try
		{
			if(timeoutTasks != null)
			{
				for(Runnable task : timeoutTasks)
				{
					task.run();
				}
			}
		}catch(Exception e)
		{
		}
	}

	/**
	 * Same pattern again, for the net-task list, run from postRequest's catch block.
	 */
	private void runNetTasks()
	{
		try
		{
			if(netTasks != null)
			{
				for(Runnable task : netTasks)
				{
					task.run();
				}
			}
		}catch(Exception e)
		{
		}
	}

	/**
	 * Renders a request body as UTF-8 text for the log lines; a null request, or a request with no
	 * body (body() is then null and throws into the catch), gives null.
	 */
	private String requestBodyToString(Request request)
	{
		String result = null;
		try
		{
			if(request != null)
			{
				Request copy = request.newBuilder().build();
				if(copy != null)
				{
					Buffer buffer = new Buffer();
					copy.body().writeTo(buffer);
					result = buffer.readUtf8();
				}
			}
		}catch(Exception e)
		{
			
		}finally
		{
		}
		return result;
	}

	/**
	 * Synchronized lazy init. If createOkHttpClient fails, client stays null and the next call
	 * tries again, so every caller checks the result for null.
	 */
	private synchronized OkHttpClient getOkHttpClient()
	{
		if(client == null)
		{
			client = createOkHttpClient();
		}
		return client;
	}

	/**
	 * Builds a client with a TLSv1.2 context that uses the default key and trust managers, a
	 * ProxySocketFactory for the current proxy, a pool keeping up to 20 idle connections for 6000
	 * ms, and the shared cookie store. Any exception, such as TLSv1.2 being unavailable, yields
	 * null instead of a client without these settings.
	 */
	private synchronized OkHttpClient createOkHttpClient()
	{
		OkHttpClient result = null;
		try
		{
			result = new OkHttpClient();
			SSLContext ssl = SSLContext.getInstance("TLSv1.2");
			if(ssl != null)
			{
				ssl.init(null, null, new SecureRandom());
				result.setSslSocketFactory(ssl.getSocketFactory());
				result.setSocketFactory(new ProxySocketFactory(proxy));
				result.setConnectionPool(new ConnectionPool(20, 6000, TimeUnit.MILLISECONDS));
				result.setCookieHandler(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
				if(FrameworkManager.getInstance().getDebug())
				{
					//调试模式下添加网络拦截器，输出请求耗时与请求内容
					result.networkInterceptors().add(new Interceptor()
					{
						// Logs the elapsed milliseconds between sending and receiving, the URL and
						// the body text for each network request in debug mode.
						@Override
						public Response intercept(Chain chain)
						{
							try
							{
								if(chain != null)
								{
									Request request = chain.request();
									if(request != null)
									{
										HttpUrl url = request.httpUrl();
										long startTime = System.currentTimeMillis();
										Response response = chain.proceed(request);
										long endTime = System.currentTimeMillis();
										LogHelper.getInstance().i(getClass(), "request " + String.valueOf(endTime - startTime) + " ms on " + (url != null ? url.toString() : "") + " " + requestBodyToString(request));
										return response;
									}
								}
							}catch(Exception e)
							{
								
							}finally
							{
							}
							return null;
						}
					});
				}
			}else
			{
				result = null;
			}
		}catch(Exception e)
		{
			result = null;
		}finally
		{
		}
		return result;
	}

	/**
	 * 获取标识信息
	 * @return
	 */
	private String getUserAgent()
	{
		try
		{
			// Cached after the first build, so every request sends the same string.
			if(TextUtils.isEmpty(userAgent))
			{
				userAgent = "Mozilla/5.0 (LEAP; Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + "; " + Build.BRAND + " " + Build.MODEL + "; " + Build.DISPLAY + ") LEAP/6.0";
			}
		}catch(Exception e)
		{
			
		}finally
		{
		}
		return userAgent;
	}

	/**
	 * Copies every map entry into a form-encoded body in the map's iteration order. A null map
	 * gives a null body, which postRequest then sends as a bodyless GET, the builder's default
	 * method.
	 */
	private RequestBody buildFormBody(Map<String, String> form)
	{
		RequestBody result = null;
		try
		{
			if(form != null)
			{
				FormEncodingBuilder builder = new FormEncodingBuilder();
				Object[] keys = form.keySet().toArray();
				for(int i = 0; i < keys.length; i++)
				{
					String key = (String)keys[i];
					String value = form.get(key);
					builder.add(key, value);
				}
				result = builder.build();
			}
		}catch(Exception e)
		{
			
		}finally
		{
		}
		return result;
	}

	/**
	 * Builds the RPC form: service and callService both carry serviceName, returnJSON is true, and
	 * method names the call. If serviceName or method is empty the result is null, so the request
	 * goes out with no body.
	 */
	private <T> RequestBody buildRpcBody(String serviceName, String method, T... data)
	{
		RequestBody result = null;
		try
		{
			if(!TextUtils.isEmpty(serviceName) && !TextUtils.isEmpty(method))
			{
				Map<String, String> form = new ArrayMap<String, String>();
				form.put("service", serviceName);
				form.put("callService", serviceName);
				form.put("returnJSON", "true");
				form.put("method", method);
				// With no arguments, requestData is left out entirely instead of being sent as an
				// empty array.
				if(data != null && data.length > 0)
				{
					String[] dataString = new String[data.length];
					for(int i = 0; i < data.length; i++)
					{
						T d = data[i];
						if(d != null)
						{
							// Strings, numbers and booleans go in as plain text, e.g. 42 becomes
							// "42" and true becomes "true"; any other object is serialized first,
							// so it arrives as serialized text inside the array. A null argument
							// leaves a null slot.
							if(d instanceof String)
							{
								dataString[i] = d.toString();
							}else if(d instanceof Integer)
							{
								dataString[i] = String.valueOf(d);
							}else if(d instanceof Long)
							{
								dataString[i] = String.valueOf(d);
							}else if(d instanceof Number)
							{
								dataString[i] = String.valueOf(d);
							}else if(d instanceof Boolean)
							{
								dataString[i] = String.valueOf(d);
							}else if(d instanceof BigDecimal)
							{
								dataString[i] = String.valueOf(d);
							}else
							{
								dataString[i] = LSerializeHelper.getInstance().Serialize(d);
							}
						}
					}
					// Example: arguments ("a", 5) give the string array {"a", "5"}, which is
					// serialized as one string, escaped, URL-encoded, and then percent-encoded
					// again by the form builder when added.
					form.put("requestData", URLEncoder.encode(Escape.escape(LSerializeHelper.getInstance().Serialize(dataString)), "UTF-8"));
				}
				result = buildFormBody(form);
			}
		}catch(Exception e)
		{
			
		}finally
		{
		}
		return result;
	}

	/**
	 * Sends one request and returns the body text only for a 2xx response whose headers carry none
	 * of the error or update signals; every other outcome returns null. Timeouts of zero or less
	 * fall back to the instance defaults, e.g. connectTimeout 0 uses 10000 ms. The tag goes onto
	 * the request so cancel(tag) can find it.
	 */
	private String postRequest(String tag, long connectTimeout, long readTimeout, long writeTimeout, String address, RequestBody body)
	{
		String result = null;
		Call call = null;
		Request request = null;
		ResponseBody responseBody = null;

		try
		{
			// Returns null at once when LNetHelper reports state 0, without firing the net tasks.
			if(LNetHelper.getInstance().getNetState() == 0)
			{
				return result;
			}
			if(!TextUtils.isEmpty(address))
			{
				if(body != null)
				{
					// Both branches add the same headers; without a body the builder keeps its
					// default GET.
					request = new Request.Builder().addHeader("User-Agent", getUserAgent()).addHeader("Connection", "keep-alive").url(address).post(body).tag(tag).build();
				}else
				{
					request = new Request.Builder().addHeader("User-Agent", getUserAgent()).addHeader("Connection", "keep-alive").url(address).tag(tag).build();
				}
				
				OkHttpClient client = getOkHttpClient();
				if(client != null)
				{
					if(request != null)
					{
						// Timeouts live on the one shared client, so each request sets all three
						// before it creates its call.
						client.setConnectTimeout(0 < connectTimeout ? connectTimeout : this.connectTimeout, TimeUnit.MILLISECONDS);
						client.setReadTimeout(0 < readTimeout ? readTimeout : this.readTimeout, TimeUnit.MILLISECONDS);
						client.setWriteTimeout(0 < writeTimeout ? writeTimeout : this.writeTimeout, TimeUnit.MILLISECONDS);
						
						call = client.newCall(request);
						if(call != null)
						{
							// Registered before execute so cancelAll can cancel the blocking call
							// while it runs.
							calls.add(call);
							long startTime = System.currentTimeMillis();
							// Blocks the calling thread until the response headers arrive or an
							// exception is thrown.
							Response response = call.execute();
							logHeaders("call response", response);
							// response is dereferenced without a check; any exception here lands in
							// the catch block, which runs the net tasks.
							Headers headers = response.headers();
							if(headers != null)
							{
								// The header checks form one else-if chain, so each response
								// handles only the first signal that matches; a ServerTime997
								// header is ignored when an error header also matches.
								if(!TextUtils.isEmpty(headers.get("error")) && headers.get("error").equals("-1"))
								{
									if(!serverErrorReported)
									{
										serverErrorReported = true;
										runTimeoutTasks();
									}
									return result;
								}else if(!TextUtils.isEmpty(headers.get("lrs-lasterrorcode")) && headers.get("lrs-lasterrorcode").equals("88888"))
								{
									if(!serverErrorReported)
									{
										serverErrorReported = true;
										runTimeoutTasks();
									}
									return result;
								}else if(!TextUtils.isEmpty(headers.get("lrslasterrorcode")) && headers.get("lrslasterrorcode").equals("88888"))
								{
									if(!serverErrorReported)
									{
										serverErrorReported = true;
										runTimeoutTasks();
									}
									return result;
								}else if(!TextUtils.isEmpty(headers.get("lr_msg_code")) && headers.get("lr_msg_code").equals("599") && !error599Reported)//系统更新
								{
									// This branch also returns null, but because the flag stays
									// set, the next 599 response skips this branch and can still
									// return its body.
									error599Reported = true;
									runUpdateTasks();
									return result;
								}else if(!TextUtils.isEmpty(headers.get("ServerTime997")))//服务器时间
								{
									long serverDate = 0;
									try
									{
										// A non-numeric value leaves serverDate at 0, so no
										// interval is stored.
										serverDate = Long.valueOf(headers.get("ServerTime997"));
									}catch(NumberFormatException e)
									{
										
									}finally
									{
									}
									if(0 < serverDate)
									{
										// The result is stored as the server time interval. With
										// startTime 2000, now 2400 and serverDate 1500 it is 2400 -
										// (1500 + 200) = 700.
										long interval = System.currentTimeMillis() - (serverDate + (System.currentTimeMillis() - startTime) / 2);
										FrameworkManager.getInstance().setServerTimeInterval(interval);
									}
								}
							}
							// Also reached when no header branch returned. A non-2xx status falls
							// through with result still null and leaves both flags unchanged.
							if(response.isSuccessful())
							{
								error599Reported = false;
								serverErrorReported = false;
								LPingHelper.getInstance().finish();
								responseBody = response.body();
								if(responseBody != null)
								{
									// string() reads the whole body into memory; the finally block
									// still closes responseBody after this return.
									result = responseBody.string();
									return result;
								}
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
			// Runs the net tasks for any exception caught here, including a call cancelled through
			// cancelAll or cancel(tag), as well as IO and timeout failures.
			runNetTasks();
			// Logged twice, once under this class and once under the REQUEST subtype, each time
			// with the address and body text.
			LogHelper.getInstance().e(getClass(), "call error: " + (!TextUtils.isEmpty(address) ? (address + " ") : "") + requestBodyToString(request) + "  " + Log.getStackTraceString(e));
			LogHelper.getInstance().e(LogSubType.REQUEST, "call error: " + (!TextUtils.isEmpty(address) ? (address + " ") : "") + requestBodyToString(request) + "  " + Log.getStackTraceString(e));
		}finally
		{
			// calls is a CopyOnWriteArrayList, so removal does not disturb a cancelAll loop
			// running at the same time; when no call was made, remove(null) finds nothing.
			calls.remove(call);
			if(call != null && !call.isCanceled())
			{
				call.cancel();
			}
			if(responseBody != null)
			{
				try
				{
					responseBody.close();
				}catch(IOException e)
				{
					
				}
			}
		}
		return result;
	}

	/**
	 * The method name doubles as the request tag, so cancel(method) reaches RPC calls of that
	 * method. With null service and method, which call(String) passes, buildRpcBody returns null
	 * and the request goes out as a bodyless GET.
	 */
	private <P> String callRpc(long connectTimeout, long readTimeout, long writeTimeout, String serverAddress, String serviceName, String serviceMethod, P... serviceData)
	{
		RequestBody body = buildRpcBody(serviceName, serviceMethod, serviceData);
		return postRequest(serviceMethod, connectTimeout, readTimeout, writeTimeout, serverAddress, body);
	}
	
	/**
	 * Posts the file as a single multipart form-data part and streams its bytes from inside
	 * writeTo, so reading happens while execute runs. Returns the response text for a 2xx and null
	 * otherwise; the handler gets onComplete or onError.
	 */
	private String uploadFileRequest(String address, File file, ProcessHandler handler, InputStream is, boolean decrypt)
	{
		String result = null;
		Call call = null;
		Request request = null;
		ResponseBody body = null;
		try
		{
			if(!TextUtils.isEmpty(address))
			{
				// A missing file or a directory yields null without calling the handler, even when
				// a stream is supplied.
				if(file != null && file.exists() && file.isFile())
				{
					MultipartBuilder builder = new MultipartBuilder("---------------------------7d4a6d158c9");
					builder.type(MultipartBuilder.FORM);
					// The part is named by the file's name, and its filename attribute is the
					// file's path as given.
					builder.addFormDataPart(file.getName(), file.getPath(), new RequestBody()
					{
						@Override
						public MediaType contentType()
						{
							return MultipartBuilder.FORM;
						}

						@Override
						public void writeTo(BufferedSink bufferedSink) throws IOException
						{
							if(bufferedSink != null)
							{
								try
								{
									// A caller-supplied stream takes priority over the file, but
									// the file still supplies the name, the length and the
									// encryption check.
									InputStream inputStream = is;
									if(inputStream == null)
									{
										inputStream = new FileInputStream(file);
									}
									if(inputStream != null)
									{
										// When decrypt is true, a file that LEncryptHelper marks as
										// encrypted is decrypted while it is streamed.
										if(decrypt)
										{
											// An encrypted file is decrypted straight into the
											// sink, with progress bytes * 100 / file.length(),
											// e.g. 5000 of 20000 bytes reports 25.
											if(LEncryptHelper.getInstance().isEncryptFile(file))
											{
												EncryptType encryptType = LEncryptHelper.getInstance().getEncryptType(file);
												if(encryptType != null)
												{
													final long fileLength = file.length();
													LEncryptHelper.getInstance().Decrypt(encryptType, inputStream, bufferedSink.outputStream(), new LEncryptHelper.IEncryptProcess()
													{
														@Override
														public void onEncryptProcess(int stage, long bytes)
														{
															if(handler != null)
															{
																handler.onProcess(bytes * 100 / fileLength, bytes);
															}
														}
													});
												}
											}else
											{
												byte[] buffer = new byte[1024];
												int len = 0;
												// The length is the helper's file length when decrypt
												// is true, otherwise the size on disk.
												long total = contentLength();
												if(handler != null)
												{
													handler.onStart(total);
												}
												long sent = 0;
												while((len = inputStream.read(buffer)) != -1)
												{
													bufferedSink.write(buffer, 0, len);
													sent += len;
													if(handler != null)
													{
														// Cancellation is checked after each chunk of up to
														// 1024 bytes is written; on cancel it reports
														// onError and stops reading.
														if(!handler.getCancle())
														{
															// Example: with total 4096, sent is 2048 after the
															// second chunk and the percent is 2048 * 100 / 4096
															// = 50. A total of 0 would throw here and land in
															// the catch below.
															handler.onProcess(sent * 100 / total, sent);
														}else
														{
															handler.onError("用户取消", null);
															break;
														}
													}
												}
												bufferedSink.flush();
												inputStream.close();
											}
										}else
										{
											// Without decrypt, the bytes are sent exactly as
											// stored, encrypted or not.
											byte[] buffer = new byte[1024];
											int len = 0;
											long total = contentLength();
											if(handler != null)
											{
												handler.onStart(total);
											}
											long sent = 0;
											while((len = inputStream.read(buffer)) != -1)
											{
												bufferedSink.write(buffer, 0, len);
												sent += len;
												if(handler != null)
												{
													if(!handler.getCancle())
													{
														handler.onProcess(sent * 100 / total, sent);
													}else
													{
														handler.onError("用户取消", null);
														break;
													}
												}
											}
											bufferedSink.flush();
											inputStream.close();
										}
									}
								}catch(Exception e)
								{
									// A streaming failure is logged and reported to the handler
									// but not rethrown, so writeTo returns normally.
									LogHelper.getInstance().e(getClass(), "upload file error: " + Log.getStackTraceString(e));
									if(handler != null)
									{
										handler.onError("文件上传失败", e);
									}
								}finally
								{
								}
							}
						}

						@Override
						public long contentLength()
						{
							long result = 0;

							// This value is the length declared for the part and also the progress
							// denominator in writeTo.
							if(decrypt)
							{
								result = LEncryptHelper.getInstance().getFileLength(file);
							}else
							{
								result = file.length();
							}
							return result;
						}
					});
					// Tagged with the File, so cancel(file) reaches this upload.
					request = new Request.Builder().addHeader("User-Agent", getUserAgent()).url(address).post(builder.build()).tag(file).build();
					if(request != null)
					{
						OkHttpClient client = getOkHttpClient();
						if(client != null)
						{
							
							// Uploads get 10-minute timeouts on the shared client, and they stay
							// there until the next request sets its own.
							client.setReadTimeout(10, TimeUnit.MINUTES);
							client.setWriteTimeout(10, TimeUnit.MINUTES);
							client.setConnectTimeout(10, TimeUnit.MINUTES);
							call = client.newCall(request);
							if(call != null)
							{
								calls.add(call);
								Response response = call.execute();
								logHeaders("upload file response", response);
								// onComplete fires for any 2xx, before the body is read; a non-2xx
								// status reports onError with no exception.
								if(response != null && response.isSuccessful())
								{
									if(handler != null)
									{
										handler.onComplete();
									}
									body = response.body();
									if(body != null)
									{
										result = body.string();
										return result;
									}
								}else
								{
									if(handler != null)
									{
										handler.onError("文件上传失败", null);
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
			// An exception from execute, such as a timeout or a cancel, is only logged; the
			// handler hears about it only if writeTo already reported it.
			LogHelper.getInstance().e(getClass(), "upload file error: " + Log.getStackTraceString(e));
		}finally
		{
			calls.remove(call);
			if(call != null && !call.isCanceled())
			{
				call.cancel();
			}
			if(body != null)
			{
				try
				{
					body.close();
				}catch(IOException e)
				{
					
				}
			}
		}
		return result;
	}
	
	/**
	 * Compresses the whole bitmap into memory first, then streams that byte array as one multipart
	 * part that uses name as both its name and its filename. Defaults are a random
	 * 32-hex-character name ending in .png, PNG format, and quality 100.
	 */
	private String uploadBitmapRequest(String address, Bitmap bitmap, String name, Bitmap.CompressFormat format, int compressLV, ProcessHandler handler)
	{
		String result = null;
		Call call = null;
		Request request = null;
		ResponseBody body = null;
		try
		{
			if(!TextUtils.isEmpty(address) && bitmap != null)
			{
				if(TextUtils.isEmpty(name))
				{
					// The .png suffix is added whatever format is chosen below.
					name = UUID.randomUUID().toString().replaceAll("-", "") + ".png";
				}
				if(format == null)
				{
					format = Bitmap.CompressFormat.PNG;
				}
				// Quality outside 1 to 99 becomes 100, e.g. 0 or 150 give 100 while 80 is kept.
				if(compressLV <= 0 || 100 <= compressLV)
				{
					compressLV = 100;
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(format, compressLV, stream);
				byte[] data = stream.toByteArray();
				// The length is fixed here, so contentLength matches the bytes written exactly.
				final int length = data.length;
				stream.close();
				MultipartBuilder builder = new MultipartBuilder("---------------------------7d4a6d158c9");
				builder.type(MultipartBuilder.FORM);
				builder.addFormDataPart(name, name, new RequestBody()
				{
					@Override
					public MediaType contentType()
					{
						return MultipartBuilder.FORM;
					}

					@Override
					public void writeTo(BufferedSink bufferedSink) throws IOException
					{
						if(bufferedSink != null)
						{
							try
							{
								if(bufferedSink != null)
								{
									if(data != null)
									{
										InputStream inputStream = new ByteArrayInputStream(data);
										byte[] buffer = new byte[1024];
										int len = 0;
										long total = contentLength();
										if(handler != null)
										{
											handler.onStart(total);
										}
										long sent = 0;
										while((len = inputStream.read(buffer)) != -1)
										{
											bufferedSink.write(buffer, 0, len);
											sent += len;
											if(handler != null)
											{
												if(!handler.getCancle())
												{
													// Progress steps follow 1024-byte chunks of the
													// compressed data, e.g. 3000 bytes report 34, 68 and
													// then 100.
													handler.onProcess(sent * 100 / total, sent);
												}else
												{
													handler.onError("用户取消", null);
													break;
												}
											}
										}
										bufferedSink.flush();
										inputStream.close();
									}
								}
							}catch(Exception e)
							{
								LogHelper.getInstance().e(getClass(), "upload bitmap error: " + Log.getStackTraceString(e));
								if(handler != null)
								{
									handler.onError("文件上传失败", e);
								}
							}finally
							{
							}
						}
					}

					@Override
					public long contentLength()
					{
						return length;
					}
				});
				if(builder != null)
				{
					// Tagged with the Bitmap, so cancel(bitmap) reaches this upload.
					request = new Request.Builder().addHeader("User-Agent", getUserAgent()).url(address).tag(bitmap).post(builder.build()).build();
					if(request != null)
					{
						OkHttpClient client = getOkHttpClient();
						if(client != null)
						{
							client.setConnectTimeout(10, TimeUnit.MINUTES);
							client.setReadTimeout(10, TimeUnit.MINUTES);
							client.setWriteTimeout(10, TimeUnit.MINUTES);
							call = client.newCall(request);
							if(call != null)
							{
								calls.add(call);
								Response response = call.execute();
								logHeaders("upload bitmap response", response);
								if(response != null && response.isSuccessful())
								{
									if(handler != null)
									{
										handler.onComplete();
									}
									body = response.body();
									if(body != null)
									{
										result = body.string();
										return result;
									}
								}else
								{
									if(handler != null)
									{
										handler.onError("文件上传失败", null);
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
			LogHelper.getInstance().e(getClass(), "upload bitmap error: " + Log.getStackTraceString(e));
		}finally
		{
			calls.remove(call);
			if(call != null && !call.isCanceled())
			{
				call.cancel();
			}
			if(body != null)
			{
				try
				{
					body.close();
				}catch(IOException e)
				{
					
				}
			}
		}
		return result;
	}

	/**
	 * Takes effect on the next request; the cached sid and cookies are kept unless reset is
	 * called.
	 */
	@Override
	public void setServerUrl(String address)
	{
		serverUrl = address;
	}

	@Override
	public String getServerUrl()
	{
		return serverUrl;
	}

	@Override
	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	@Override
	public void setProxy(Proxy proxy)
	{
		this.proxy = proxy;
	}

	@Override
	public String getServiceName()
	{
		return serviceName;
	}

	/**
	 * Returns whatever the shared store holds, including cookies received through earlier clients.
	 */
	@Override
	public List<HttpCookie> getHttpCookies()
	{
		if(cookieStore != null)
		{
			return cookieStore.getCookies();
		}
		return null;
	}

	/**
	 * Drops the session id, the client and all cookies. Running calls are not cancelled and finish
	 * on the old client; the next request rebuilds the client and fetches a new sid.
	 */
	@Override
	public void reset()
	{
		try
		{
			sid = null;
			client = null;
			if(cookieStore != null)
			{
				cookieStore.removeAll();
			}
		}catch(Exception e)
		{
			
		}finally
		{
			
		}
	}

	/**
	 * Resets and empties all three task lists; the instance stays usable, since the client is
	 * rebuilt on demand.
	 */
	@Override
	public void destroy()
	{
		reset();
		clearNetTask();
		clearTimeoutTask();
		clearUpdateTask();
	}

	/**
	 * Synchronized so concurrent RPC calls wait for a single fetch. call(String) sends no RPC
	 * form, and the raw response text becomes the sid; _z adds four random hex characters so each
	 * attempt has a distinct URL.
	 */
	@Override
	public synchronized String getsid()
	{
		try
		{
			if(!TextUtils.isEmpty(sid))
			{
				return sid;
			}
			long ct = System.currentTimeMillis();
			sid = call(serverUrl + "LEAP/Service/RPC/RPC.DO?type=997&_z=" + UUID.randomUUID().toString().replaceAll("-", "").substring(0, 4));
			if(TextUtils.isEmpty(sid))
			{
				// After an empty reply it tries up to four more times, 500 ms apart, and gives up
				// once connectTimeout has passed since the first attempt. With the default 10000
				// ms and fast failures, all five attempts happen within about 2 s.
				if(connectTimeout <= System.currentTimeMillis() - ct)
				{
					return null;
				}
				for(int i = 0; i < 4; i++)
				{
					Thread.sleep(500);
					sid = call(serverUrl + "LEAP/Service/RPC/RPC.DO?type=997&_z=" + UUID.randomUUID().toString().replaceAll("-", "").substring(0, 4));
					if(TextUtils.isEmpty(sid))
					{
						if(connectTimeout <= System.currentTimeMillis() - ct)
						{
							return null;
						}
					}else
					{
						break;
					}
				}
			}
		}catch(Exception e)
		{
			LogHelper.getInstance().e(getClass(), "getsid error: " + Log.getStackTraceString(e));
		}finally
		{
		}
		// Returns the last attempt's value, which is null or empty when every attempt failed or an
		// exception such as an interrupted sleep ended the loop.
		return sid;
	}

	public void clearUpdateTask()
	{
		try
		{
			if(updateTasks != null)
			{
				updateTasks.clear();
			}
		}catch(Exception e)
		{
		}
	}

	@Override
	public void removeUpdateTask(Runnable task)
	{
		try
		{
			if(updateTasks != null && task != null)
			{
				if(updateTasks.contains(task))
				{
					updateTasks.remove(task);
				}
			}
		}catch(Exception e)
		{
		}
	}

	/**
	 * Ignores null and any task already present by equals, so registering the same Runnable twice
	 * still runs it once; the timeout and net lists follow the same rule.
	 */
	@Override
	public void addUpdateTask(Runnable task)
	{
		try
		{
			if(updateTasks != null && task != null)
			{
				if(!updateTasks.contains(task))
				{
					updateTasks.add(task);
				}
			}
		}catch(Exception e)
		{
		}finally
		{
		}
	}

	public void clearTimeoutTask()
	{
		try
		{
			if(timeoutTasks != null)
			{
				timeoutTasks.clear();
			}
		}catch(Exception e)
		{
		}
	}

	@Override
	public void addTimeoutTask(Runnable task)
	{
		try
		{
			if(timeoutTasks != null && task != null)
			{
				if(!timeoutTasks.contains(task))
				{
					timeoutTasks.add(task);
				}
			}
		}catch(Exception e)
		{
		}finally
		{
		}
	}

	public void clearNetTask()
	{
		try
		{
			if(netTasks != null)
			{
				netTasks.clear();
			}
		}catch(Exception e)
		{
		}
	}

	@Override
	public void addNetTask(Runnable task)
	{
		try
		{
			if(netTasks != null && task != null)
			{
				if(!netTasks.contains(task))
				{
					netTasks.add(task);
				}
			}
		}catch(Exception e)
		{
		}finally
		{
		}
	}

	/**
	 * Uses OkHttp 2's tag-based cancel on the current client. Tags here are the RPC method name,
	 * the form URL, the File, the Bitmap or the download address. Does nothing before the first
	 * request or after reset, because client is then null.
	 */
	@Override
	public void cancel(Object tag)
	{
		try
		{
			if(tag != null)
			{
				if(client != null)
				{
					client.cancel(tag);
				}
			}
		}catch(Exception e)
		{
		}
	}

	/**
	 * Cancels every registered call on whichever client created it. Each blocking execute then
	 * throws, and its method returns its failure value, null or false.
	 */
	@Override
	public void cancelAll()
	{
		for(Call call : calls)
		{
			call.cancel();
		}
	}

	@Override
	public <T> void setHttpClient(T client)
	{
		
	}

	/**
	 * Probes serverUrl + health with a GET and timeouts of 2000, 1000 and 1000 ms; any status
	 * below 500 counts as reachable, e.g. 404 gives true and 503 false. This call is not added to
	 * calls, and any exception, or state 0 from LNetHelper, gives false.
	 */
	@Override
	public boolean check()
	{
		boolean result = false;
		try
		{
			if(LNetHelper.getInstance().getNetState() == 0)
			{
				return result;
			}
			OkHttpClient client = getOkHttpClient();
			if(client != null)
			{
				client.setConnectTimeout(2000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(1000, TimeUnit.MILLISECONDS);
				client.setWriteTimeout(1000, TimeUnit.MILLISECONDS);
				Request request = new Request.Builder().addHeader("User-Agent", getUserAgent()).url(serverUrl + "health").get().build();
				if(request != null)
				{
					Call call = client.newCall(request);
					if(call != null)
					{
						Response response = call.execute();
						if(response != null)
						{
							// Closed at once because only the status code is used.
							response.body().close();
							if(500 > response.code())
							{
								result = true;
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
		}finally
		{
		}
		
		return result;
	}

	/**
	 * Sends a bodyless request (see callRpc) with the default timeouts and returns the raw text;
	 * getsid and close rely on it.
	 */
	@Override
	public String call(String url)
	{
		return callRpc(connectTimeout, readTimeout, writeTimeout, url, null, null);
	}

	@Override
	public <P, T> T call(String method, Class<T> typeOfT, P... data)
	{
		return call(this.serviceName, method, typeOfT, data);
	}

	@Override
	public <P, T> T call(String service, String method, Class<T> typeOfT, P... data)
	{
		return call(connectTimeout, readTimeout, writeTimeout, service, method, typeOfT, data);		
	}

	@Override
	public <P, T> T call(long connectTimeout, long readTimeout, long writeTimeout, String method, Class<T> typeOfT, P... data)
	{
		return call(connectTimeout, readTimeout, writeTimeout, this.serviceName, method, typeOfT, data);
	}

	/**
	 * Fetches or reuses the sid first, which can take up to five requests, then posts the RPC
	 * form. The reply is deserialized into JSONRPCResult, and its result string is deserialized
	 * again into typeOfT; an empty reply, an empty result or any exception gives null.
	 */
	@Override
	public <P, T> T call(long connectTimeout, long readTimeout, long writeTimeout, String service, String method, Class<T> typeOfT, P... data)
	{
		T result = null;
		try
		{
			// If getsid returns null, the URL ends in sid=null and the call is still sent.
			String json = callRpc(connectTimeout, readTimeout, writeTimeout, serverUrl + "LEAP/Service/RPC/RPC.DO?sid=" + getsid(), service, method, data);
			if(!TextUtils.isEmpty(json))
			{
				if(FrameworkManager.getInstance().getDebug())
				{
					LogHelper.getInstance().i(getClass(), "response " + method + " " + json);
				}
				JSONRPCResult rpcResult = LSerializeHelper.getInstance().DeSerialize(json, JSONRPCResult.class);
				if(rpcResult != null && !TextUtils.isEmpty(rpcResult.getResult()))
				{
					if(FrameworkManager.getInstance().getDebug())
					{
						LogHelper.getInstance().i(getClass(), "result " + method + " " + json);
					}
					result = LSerializeHelper.getInstance().DeSerialize(rpcResult.getResult(), typeOfT);
				}
			}else
			{
				if(FrameworkManager.getInstance().getDebug())
				{
					LogHelper.getInstance().i(getClass(), "response " + method + " null");
				}
			}
		}catch(Exception e)
		{
		}finally
		{
		}
		return result;
	}

	@Override
	public String call(String url, Map<String, String> form)
	{
		return call(connectTimeout, readTimeout, writeTimeout, url, form);
	}

	/**
	 * The URL also serves as the tag for cancel(tag).
	 */
	@Override
	public String call(long connectTimeout, long readTimeout, long writeTimeout, String url, Map<String, String> form)
	{
		RequestBody body = buildFormBody(form);
		return postRequest(url, connectTimeout, readTimeout, writeTimeout, url, body);
	}

	/**
	 * Reads the whole body into memory. Returns null for an empty address, a non-2xx status or any
	 * exception, and an empty array for an empty 2xx body.
	 */
	@Override
	public byte[] download(String address)
	{
		byte[] result = null;
		Call call = null;
		Request request = null;
		ResponseBody body = null;
		try
		{
			if(!TextUtils.isEmpty(address))
			{
				OkHttpClient client = getOkHttpClient();
				if(client != null)
				{
					client.setConnectTimeout(10, TimeUnit.MINUTES);
					client.setReadTimeout(10, TimeUnit.MINUTES);
					client.setWriteTimeout(10, TimeUnit.MINUTES);
					request = new Request.Builder().addHeader("User-Agent", getUserAgent()).url(address).tag(address).header("Connection", "close").build();
					if(request != null)
					{
						call = client.newCall(request);
						if(call != null)
						{
							calls.add(call);
							Response response = call.execute();
							logHeaders("download url response", response);
							if(response != null && response.isSuccessful())
							{
								body = response.body();
							}
							InputStream inputStream = null;
							if(body != null)
							{
								inputStream = body.byteStream();
							}
							if(inputStream != null)
							{
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								byte[] buffer = new byte[1024];
								int len = 0;
								while((len = inputStream.read(buffer)) != -1)
								{
									stream.write(buffer, 0, len);
								}
								result = stream.toByteArray();
								stream.close();
								inputStream.close();
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
			LogHelper.getInstance().e(getClass(), "download url error: " + Log.getStackTraceString(e));
		}finally
		{
			calls.remove(call);
			if(call != null && !call.isCanceled())
			{
				call.cancel();
			}
			if(body != null)
			{
				try
				{
					body.close();
				}catch(IOException e)
				{
					
				}
			}
		}
		return result;
	}

	@Override
	public boolean download(String address, File file)
	{
		return download(address, file, null, null, null);
	}

	@Override
	public boolean download(String address, File file, ProcessHandler handler, LDownloadFileProgressHandler fileHandler, OutputStream outputStream)
	{
		return download(address, file, handler, fileHandler, outputStream, null);
	}

	/**
	 * Downloads into file or into a caller's stream, optionally encrypting as it writes. Returns
	 * true only after the body has been copied through; every failure path returns false.
	 */
	@Override
	public boolean download(final String address, final File file, final ProcessHandler handler, final LDownloadFileProgressHandler fileHandler, OutputStream outputStream, final EncryptType encryptType)
	{
		boolean result = false;
		Call call = null;
		Request request = null;
		ResponseBody body = null;
		OutputStream fileStream = null;
		try
		{
			if(!TextUtils.isEmpty(address))
			{
				if(file != null)
				{
					// A file with no parent directory makes getParentFile return null, which
					// throws into the catch below.
					file.getParentFile().mkdirs();
					//已存在的文件从末尾前1024字节处续传
					long offset = 0;
					// With a caller stream or encryption, offset stays 0 and the whole resource is
					// requested; the RANGE header is still sent, as bytes=0-. Example for a plain
					// file: an existing 5000-byte file requests bytes=3976-.
					if(outputStream == null && encryptType == null)
					{
						if(1024 < file.length())
						{
							offset = file.length() - 1024;
						}
					}
					OkHttpClient client = getOkHttpClient();
					if(client != null)
					{
						client.setConnectTimeout(10, TimeUnit.MINUTES);
						client.setReadTimeout(10, TimeUnit.MINUTES);
						client.setWriteTimeout(10, TimeUnit.MINUTES);
						request = new Request.Builder().addHeader("User-Agent", getUserAgent()).url(address).tag(address).header("RANGE", "bytes=" + offset + "-").header("Connection", "close").build();

						if(request != null)
						{
							call = client.newCall(request);
							if(call != null)
							{
								calls.add(call);
								Response response = call.execute();
								logHeaders("download file response", response);
								// A non-2xx response skips everything below and returns false
								// without notifying the handler.
								if(response != null && response.isSuccessful())
								{
									// isSuccessful already limits the status to 2xx, so only other
									// 2xx codes such as 204 reach this branch.
									if(200 != response.code() && 206 != response.code())
									{
										if(handler != null)
										{
											handler.onError("请求失败", null);
										}
										return result;
									}
									long totalSize = 0;
									if(200 == response.code())
									{
										// A 200 carries the whole file, so its length is the total.
										totalSize = response.body().contentLength();
										// The server ignored the range, so the file is rewritten
										// from its start.
										offset = 0;
									}else if(206 == response.code())
									{
										// Example: "bytes 3976-4999/5000" loses its first 6
										// characters, leaving "3976-4999/5000", so offset becomes
										// 3976 and totalSize 5000. A value with no dash is parsed
										// whole as the offset and leaves totalSize at 0.
										String content_range = response.header("Content-Range");
										if(!TextUtils.isEmpty(content_range))
										{
											String value = content_range.substring(6);
											if(-1 < value.indexOf("-"))
											{
												String[] values = value.split("-");
												if(values != null)
												{
													if(values.length > 0)
													{
														offset = Long.parseLong(values[0]);
													}
													if(1 < values.length && 1 <= values[1].indexOf('/'))
													{
														totalSize = Long.parseLong(values[1].split("/")[1]);
													}
												}
											}else
											{
												offset = Long.parseLong(value);
											}
										}
									}
									// totalSize comes from a 200's length or a 206 Content-Range
									// that carries a "/total" part. Without it nothing is written
									// and 下载失败 is reported.
									if(0 < totalSize)
									{
										if(handler != null)
										{
											handler.onStart(totalSize);
										}
										final RandomAccessFile randomAccess;
										long len = 0;
										if(outputStream == null)
										{
											// The file is truncated to offset and writing resumes
											// there, so the 1024 bytes requested again overwrite
											// their earlier copy; offset 0 empties the file.
											randomAccess = new RandomAccessFile(file, "rw");
											if(0 < offset)
											{
												randomAccess.setLength(offset);
												randomAccess.seek(offset);
											}else
											{
												randomAccess.setLength(0);
											}
											// Closing this wrapper also closes the
											// RandomAccessFile, and fileStream records that this
											// method opened it.
											outputStream = new FileOutputStream(randomAccess.getFD())
											{
												@Override
												public void close() throws IOException
												{
													super.close();
													randomAccess.close();
												}
											};
											fileStream = outputStream;
										}else
										{
											randomAccess = null;
										}
										if(outputStream != null)
										{
											if(response != null)
											{
												body = response.body();
											}
											InputStream inputStream = null;
											if(body != null)
											{
												inputStream = body.byteStream();
											}
											if(inputStream != null)
											{
												if(encryptType != null)
												{
													final long length = totalSize;
													// Encryption consumes the stream itself and reports
													// progress against the full total, e.g. 2500 of
													// 10000 bytes reports 25.
													LEncryptHelper.getInstance().Encrypt(encryptType, totalSize, inputStream, outputStream, new LEncryptHelper.IEncryptProcess()
													{
														@Override
														public void onEncryptProcess(int stage, long bytes)
														{
															if(handler != null)
															{
																handler.onProcess(bytes * 100 / length, bytes);
															}
														}
													});
												}else
												{
													byte[] buffer = new byte[1024];
													int size = 0;
													while((size = inputStream.read(buffer)) != -1)
													{
														// Cancellation is checked before each chunk is
														// written. Returning false leaves the partial file
														// in place for a later resume, and the finally block
														// still closes the streams.
														if(handler != null && handler.getCancle())
														{
															handler.onError("用户取消下载", null);
															return false;
														}
														if(fileHandler != null)
														{
															// fileHandler may replace the buffer; only the first
															// size bytes of what it returns are written, so it
															// has to return at least size bytes.
															buffer = fileHandler.preprocess(buffer, size, file.getName());
														}
														outputStream.write(buffer, 0, size);
														len += size;
														if(0 < size)
														{
															if(handler != null)
															{
																// Progress counts the resumed offset, e.g. offset
																// 3976 plus 512 written bytes against a total of
																// 5000 gives 4488 * 100 / 5000 = 89.
																handler.onProcess((len + offset) * 100 / totalSize, len + offset);
															}
														}
													}
												}
												result = true;
												if(handler != null)
												{
													handler.onComplete();
												}
												if(FrameworkManager.getInstance().getDebug())
												{
													LogHelper.getInstance().i(getClass(), "download file: " + file.getAbsolutePath() + " ok");
												}
											}
										}
										return result;
									}else
									{
										if(handler != null)
										{
											handler.onError("下载失败", null);
										}
										return result;
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
			// Exceptions, including a cancel through cancelAll or cancel(address), are logged and
			// reported to the handler as 错误, and result stays false.
			LogHelper.getInstance().e(getClass(), "download file error: " + Log.getStackTraceString(e));
			if(handler != null)
			{
				handler.onError("错误", e);
			}
		}finally
		{
			calls.remove(call);
			if(call != null && !call.isCanceled())
			{
				call.cancel();
			}
			if(body != null)
			{
				try
				{
					body.close();
				}catch(IOException e)
				{
					
				}
			}
			// Only the file stream opened here is closed; a caller's stream stays open.
			if(fileStream != null)
			{
				try
				{
					fileStream.close();
				}catch(IOException e)
				{
					
				}
			}
		}
		return result;
	}

	/**
	 * The address-based overloads default decrypt to true, so encrypted files are sent decrypted
	 * unless the five-argument form says otherwise.
	 */
	@Override
	public String uploadFile(String address, File file)
	{
		return uploadFileRequest(address, file, null, null, true);
	}

	@Override
	public String uploadFile(String address, File file, ProcessHandler handler)
	{
		return uploadFileRequest(address, file, handler, null, true);
	}

	@Override
	public String uploadFile(String address, File file, ProcessHandler handler, InputStream is)
	{
		return uploadFileRequest(address, file, handler, is, true);
	}

	@Override
	public String uploadFile(String address, File file, ProcessHandler handler, InputStream is, boolean decrypt)
	{
		return uploadFileRequest(address, file, handler, is, decrypt);
	}

	@Override
	public String uploadFile(File file, String params)
	{
		return uploadFile(file, params, null, null);
	}

	@Override
	public String uploadFile(File file, String params, ProcessHandler handler)
	{
		return uploadFile(file, params, handler, null);
	}

	@Override
	public String uploadFile(File file, String params, ProcessHandler handler, InputStream is)
	{
		return uploadFile(file, params, handler, is, true);
	}

	/**
	 * Uploads to the RPC endpoint with type=3; unlike the RPC calls, no sid is added to this URL.
	 */
	@Override
	public String uploadFile(File file, String params, ProcessHandler handler, InputStream is, boolean decrypt)
	{
		String result = null;
		try
		{
			String url = serverUrl + "LEAP/Service/RPC/RPC.DO?type=3";
			// params is appended as extra query parameters after type=3.
			if(params != null && !"".equals(params))
			{
				url = url + "&" + params;
			}
			result = uploadFileRequest(url, file, handler, is, decrypt);
		}catch(Exception e)
		{
		}finally
		{
		}
		return result;
	}

	/**
	 * Uses the defaults: a generated .png name, PNG, quality 100 and no handler.
	 */
	@Override
	public String uploadBitmap(String address, Bitmap bitmap)
	{
		return uploadBitmapRequest(address, bitmap, null, null, 0, null);
	}

	@Override
	public String uploadBitmap(String address, Bitmap bitmap, String filename)
	{
		return uploadBitmapRequest(address, bitmap, filename, null, 0, null);
	}

	@Override
	public String uploadBitmap(String address, Bitmap bitmap, String filename, Bitmap.CompressFormat format, int compressLV, String params, ProcessHandler handler)
	{
		return uploadBitmapRequest(address, bitmap, filename, format, compressLV, handler);
	}

	/**
	 * The overloads with no address send to the type=3 RPC endpoint through the six-argument form
	 * below.
	 */
	@Override
	public String uploadBitmap(Bitmap bitmap, String params)
	{
		return uploadBitmap(bitmap, null, params);
	}

	@Override
	public String uploadBitmap(Bitmap bitmap, String params, ProcessHandler handler)
	{
		return uploadBitmap(bitmap, null, null, 0, params, handler);
	}

	@Override
	public String uploadBitmap(Bitmap bitmap, String filename, String params)
	{
		return uploadBitmap(bitmap, filename, null, 0, params, null);
	}

	@Override
	public String uploadBitmap(Bitmap bitmap, String filename, String params, ProcessHandler handler)
	{
		return uploadBitmap(bitmap, filename, null, 0, params, handler);
	}

	@Override
	public String uploadBitmap(Bitmap bitmap, String filename, Bitmap.CompressFormat format, String params)
	{
		return uploadBitmap(bitmap, filename, format, 0, params, null);
	}

	@Override
	public String uploadBitmap(Bitmap bitmap, String filename, Bitmap.CompressFormat format, int compressLV, String params)
	{
		return uploadBitmap(bitmap, filename, format, compressLV, params, null);
	}

	@Override
	public String uploadBitmap(Bitmap bitmap, String filename, Bitmap.CompressFormat format, int compressLV, String params, ProcessHandler handler)
	{
		String result = null;
		try
		{
			// Builds the URL the same way as the file upload with type=3.
			String url = serverUrl + "LEAP/Service/RPC/RPC.DO?type=3";
			if(params != null && !"".equals(params))
			{
				url = url + "&" + params;
			}
			result = uploadBitmapRequest(url, bitmap, filename, format, compressLV, handler);
		}catch(Exception e)
		{
		}finally
		{
		}
		return result;
	}

	/**
	 * Sends a type=999 request through call(String) and ignores the reply; unlike reset, it keeps
	 * the sid, the client and the cookies.
	 */
	@Override
	public void close()
	{
		try
		{
			//关闭连接
			String url = serverUrl + "LEAP/Service/RPC/RPC.DO?type=999";
			call(url);
		}catch(Exception e)
		{
		}
	}

	@Override
	public String getName()
	{
		return "okhttpClient";
	}
}
