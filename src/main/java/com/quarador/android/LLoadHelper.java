/*
 * Queues requests to open named resources and opens them one at a time, as an in-process form, a
 * web page, a script view, an installed app or an APK install, downloading and verifying the
 * module files each one needs first. loadbase must run after init. Its worker refreshes module
 * definitions and base files, then posts message 1, which sets initDone, clears busy and starts
 * loadNext. Each queued DataInfo goes through loadResource, which either fetches a missing install
 * record or asks checkModuleState whether to open now, fail, or download first. Worker threads
 * report back only by posting Handler messages, so listener calls and queue advances run on the
 * Handler's thread. finishCurrent pops the head and calls loadNext, which keeps exactly one
 * request in flight.
 */
package com.quarador.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.LEAP.Base.Objects.UserInfo;
import com.quarador.LEAP.Base.Util.ProcessHandler;
import com.quarador.android.database.LDBHelper;
import com.quarador.android.database.table.moduleInstallTable;
import com.quarador.android.database.table.moduleTable;
import com.quarador.android.widget.LConfirmForm;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class LLoadHelper implements Handler.Callback, ILSMsgListener {
	/**
	 * Created lazily by getInstance; the rest of the framework reaches the loader through that one
	 * object.
	 */
	private static LLoadHelper instance = null;
	private Context context = null;
	/**
	 * FIFO of pending requests. While busy is true, index 0 is the request being served, and it
	 * stays at the head until finishCurrent removes it.
	 */
	private final List<DataInfo> dataInfoQueue = new ArrayList<DataInfo>();
	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that first creates
	 * the instance, and handleMessage runs there. Worker tasks use it to get results back onto
	 * that thread.
	 */
	private final Handler handler = new Handler(this);
	private final String loadFailText = "加载失败";
	/**
	 * Kept by startApkInstall so installApk can run again from onLSMsg once the install permission
	 * has been granted.
	 */
	private String apkFilePath = null;
	/**
	 * Downloads land here and move to modulesDir only after their MD5 check passes. The path is
	 * built once, when the instance is constructed, from the framework's app directory.
	 */
	private final String tempDir = Environment.getExternalStorageDirectory() + File.separator + FrameworkManager.getInstance().getAppdir() + File.separator + "temp" + File.separator;
	private final String modulesDir = Environment.getExternalStorageDirectory() + File.separator + FrameworkManager.getInstance().getAppdir() + File.separator + "system" + File.separator + "modules" + File.separator;
	/**
	 * Starts true so that load calls made before initialisation only queue. Message 1 in
	 * handleMessage is the first thing that clears it.
	 */
	private boolean busy = true;
	private boolean initDone = false;
	/**
	 * Copied into each DataInfo when that object is created, so a later setFormLevel call does not
	 * change requests already queued.
	 */
	private int formLevel = FormLevel.LoadForm;
	/**
	 * May be null; every callback site checks it before use.
	 */
	private ILoadListener listener = null;

	public LLoadHelper() {
	}

	/**
	 * Shows a modal confirm form in response to message 2. It has no cancel and is not closed by
	 * an outside tap, so its single button, which reruns loadbase(false), is the only way forward
	 * while the queue stays blocked.
	 */
	private void showBaseLoadError() {
		try {
			LConfirmHelper.getInstance().reset();
			LConfirmHelper.getInstance().setText("基础资源加载失败");
			LConfirmHelper.getInstance().setCancelEnable(false);
			LConfirmHelper.getInstance().setCloseFormOnOutsideClick(false);
			LConfirmHelper.getInstance().addButton("reload", "重新加载");
			LConfirmHelper.getInstance().setListener(new LConfirmForm.ILConfirmFormListener() {
				@Override
				public void onLConfirmFormCancel() {
				}


				@Override
				public <T> void onLConfirmFormButtonClick(String btnname, T data) {
					if ("reload".equals(btnname)) {
						LConfirmHelper.getInstance().close();
						LConfirmHelper.getInstance().reset();
						loadbase(false);
					}
				}
			});
			LConfirmHelper.getInstance().show();
		} catch (Exception e) {
		}
	}


	/**
	 * 信息日志
	 */
	private void logInfo(String message) {
		// Logs only when the framework debug flag is set and the message is non-empty. Exceptions
		// are swallowed so that logging can never interrupt a load.
		try {
			if (FrameworkManager.getInstance().getDebug()) {
				if (!TextUtils.isEmpty(message)) {
					LogHelper.getInstance().i(getClass(), "loader " + message);
				}
			}
		} catch (Exception e) {
		}
	}


	/**
	 * 错误日志
	 */
	private void logError(String message) {
		// Same gating as logInfo, but at error level.
		try {
			if (FrameworkManager.getInstance().getDebug()) {
				if (!TextUtils.isEmpty(message)) {
					LogHelper.getInstance().e(getClass(), "loader error " + message);
				}
			}
		} catch (Exception e) {
		}
	}


	/**
	 * 根据资源名获取对象
	 *
	 * @param resname : 资源名
	 */
	private DataInfo findDataInfo(String resname) {
		// Linear search that returns the first match. addToQueue keeps names unique, so that first
		// match is the only one.
		try {
			if (dataInfoQueue == null || TextUtils.isEmpty(resname)) {
				return null;
			}
			for (int i = 0; i < dataInfoQueue.size(); i++) {
				if (resname.equals(dataInfoQueue.get(i).resname)) {
					return dataInfoQueue.get(i);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * 完成当前
	 */
	private void finishCurrent() {
		// Assumes the head is the request that has just been handled. On an empty queue, remove(0)
		// throws; the exception is absorbed and the finally block still advances the queue.
		try {
			busy = false;
			DataInfo dInfo = dataInfoQueue.remove(0);
			if (dInfo != null) {
				logInfo(dInfo.resname + " finish");
			}
		} catch (Exception e) {
		} finally {
			// Runs in finally so the queue always moves on, even if removing the head failed.
			loadNext();
		}
	}


	/**
	 * 进入等待队列
	 */
	private void addToQueue(String resname, String clsname, EntityBean params) {
		// An empty resname is silently ignored and never queued.
		try {
			if (!TextUtils.isEmpty(resname)) {
				// Walks backwards so that removals do not shift indices that have not been visited
				// yet. Re-requesting a name moves it to the tail with its new class name and
				// params. For example, [A, B] followed by load(A) gives [B, A].
				for (int i = dataInfoQueue.size() - 1; i >= 0; i--) {
					if (resname.equals(dataInfoQueue.get(i).resname)) {
						dataInfoQueue.remove(i);
					}
				}
				dataInfoQueue.add(new DataInfo(resname, clsname, params));
			}
		} catch (Exception e) {
		}
	}


	/**
	 * 加载下一个
	 */
	private synchronized void loadNext() {
		// Synchronized so that two callers cannot both pass this guard and start two requests at
		// once. Nothing starts until init is done, and nothing starts while one request is already
		// in flight.
		if (busy || !initDone) {
			return;
		}
		if (dataInfoQueue == null || dataInfoQueue.size() <= 0) {
			return;
		}
		// Set before loadResource runs, because loadResource may call finishCurrent synchronously,
		// which clears busy again and starts the next request.
		busy = true;
		loadResource(dataInfoQueue.get(0));
	}


	/**
	 * 删除文件
	 */
	private void deleteFile(String filepath) {
		// Deletes only regular files. Directories, missing paths and empty strings are left alone.
		try {
			if (!TextUtils.isEmpty(filepath)) {
				File tempFile = new File(filepath);
				if (tempFile.exists() && tempFile.isFile()) {
					tempFile.delete();
				}
			}
		} catch (Exception e) {
		}
	}


	/**
	 * 检查MD5
	 */
	private boolean checkMd5(String vercode, File file) {
		// Returns true only when an expected code is given, the file exists, and the computed
		// digest equals it exactly under String.equals, so case matters. Any exception counts as a
		// mismatch.
		try {
			if (!TextUtils.isEmpty(vercode) && file != null && file.exists() && file.isFile()) {
				String filecode = LEncryptHelper.getInstance().MD5Code(file);
				if (!TextUtils.isEmpty(filecode) && filecode.equals(vercode)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}


	/**
	 * The launch target of an installed package, together with that package's installed version.
	 */
	protected class ApkInfo {
		public String packageName = null;
		public String activityName = null;
		public String versionName = null;
		public long versionCode = 0;

		public ApkInfo(String packageName, String activityName, String versionName, long versionCode) {
			this.packageName = packageName;
			this.activityName = activityName;
			this.versionName = versionName;
			this.versionCode = versionCode;
		}
	}


	/**
	 * 获取Apk信息
	 *
	 * @param packageName : 包名
	 */
	private ApkInfo getApkInfo(String packageName, moduleInstallTable table) {
		// Picks the activity to launch for an installed package in this order: the explicit s2
		// value from the install record, then the first launcher activity, then the first declared
		// activity. For a package that is not installed, getPackageInfo throws
		// NameNotFoundException, which is caught here and turned into null.
		try {
			if (context == null || table == null || TextUtils.isEmpty(packageName)) {
				return null;
			}
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			if (packageInfo == null) {
				return null;
			}
			// getLongVersionCode exists only from API 28; older releases expose just the int
			// versionCode field.
			long versionCode = 28 <= Build.VERSION.SDK_INT ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
			if (!TextUtils.isEmpty(table.getS2())) {
				return new ApkInfo(packageInfo.packageName, table.getS2(), packageInfo.versionName, versionCode);
			}
			Intent intent = new Intent("android.intent.action.MAIN", null);
			intent.addCategory("android.intent.category.LAUNCHER");
			intent.setPackage(packageInfo.packageName);
			List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
			if (infoList != null && infoList.size() > 0) {
				ResolveInfo info = infoList.iterator().next();
				if (info != null && info.activityInfo != null && !TextUtils.isEmpty(info.activityInfo.packageName) && !TextUtils.isEmpty(info.activityInfo.name)) {
					return new ApkInfo(packageInfo.packageName, info.activityInfo.name, packageInfo.versionName, versionCode);
				}
			}
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageInfo.packageName, PackageManager.GET_ACTIVITIES);
			if (pInfo != null && pInfo.activities != null && pInfo.activities.length > 0) {
				return new ApkInfo(packageInfo.packageName, pInfo.activities[0].name, packageInfo.versionName, versionCode);
			}
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * 获取文件的包名
	 *
	 * @param filepath : 文件路径
	 */
	private String getArchivePackageName(String filepath) {
		// Reads the package name from an APK file on disk without installing it. This serves as a
		// fallback when the install record has no classpath.
		try {
			if (context == null || TextUtils.isEmpty(filepath)) {
				return null;
			}
			File file = new File(filepath);
			if (file.exists() && file.isFile()) {
				PackageManager manager = context.getPackageManager();
				if (manager != null) {
					PackageInfo packageInfo = manager.getPackageArchiveInfo(filepath, PackageManager.GET_ACTIVITIES);
					if (packageInfo != null) {
						return packageInfo.packageName;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * 检查模块状态
	 *
	 * @return -1: 加载失败, 1: 可以加载, 2: 需要下载模块文件
	 */
	private int checkModuleState(moduleInstallTable iTable) {
		// Returns -1 (fail), 1 (open now) or 2 (download first). The default is 1, so a missing
		// context, a missing query builder or any exception reports the module as loadable. Checks
		// run in this order: the main module row, URL-only types, an installed APK's version, the
		// download flag, the file path, the file and its MD5, and finally the base modules.
		int retcode = 1;
		try {
			if (iTable == null || TextUtils.isEmpty(iTable.getMainmodulename())) {
				return (retcode = -1);
			}
			if (context == null) {
				return retcode;
			}
			QueryBuilder mBuilder = LDBHelper.getQueryBuilder(context, moduleTable.class);
			if (mBuilder == null) {
				return retcode;
			}
			mBuilder.where().eq("name", iTable.getMainmodulename());
			moduleTable mTable = LDBHelper.queryForFirst(context, moduleTable.class, mBuilder.prepare());
			if (mTable == null) {
				logError("moduleTable is null on name " + iTable.getMainmodulename());
				return (retcode = -1);
			}
			// Types 4 and 6 are served from a URL, so they need no local file, only a non-empty
			// url.
			if (4 == mTable.getType() || 6 == mTable.getType()) {
				if (TextUtils.isEmpty(mTable.getUrl())) {
					logError("url is null on type " + mTable.getType());
					return (retcode = -1);
				}
				return retcode;
			}
			// For type 3, an installed app whose version is at least the required versionnumber
			// opens immediately and skips all file checks. For example, required 5 with 7
			// installed returns 1; with 4 installed, the file checks below decide.
			if (3 == mTable.getType()) {
				String clsname = iTable.getClasspath();
				if (TextUtils.isEmpty(clsname)) {
					clsname = getArchivePackageName(mTable.getFilepath());
				}
				if (!TextUtils.isEmpty(clsname)) {
					ApkInfo info = getApkInfo(clsname, iTable);
					if (info != null && mTable.getVersionnumber() <= info.versionCode) {
						return retcode;
					}
				}
			}
			// redownloadtype 1 marks a row as needing a download. The stale file is deleted so
			// that a partial copy is never reused.
			if (1 == mTable.getRedownloadtype()) {
				deleteFile(mTable.getFilepath());
				return (retcode = 2);
			}
			// An empty path is marked for download and saved before returning, so hasBrokenFiles
			// and the pending-download queries will see it too.
			if (mTable.getFilepath() == null || "".equals(mTable.getFilepath())) {
				mTable.setRedownloadtype(1);
				LDBHelper.update(context, moduleTable.class, mTable);
				deleteFile(mTable.getFilepath());
				return (retcode = 2);
			}
			File mFile = new File(mTable.getFilepath());
			// The MD5 check applies only when the row has a vercode; a missing or non-regular file
			// always triggers a download.
			if (!mFile.exists() || !mFile.isFile() || (!TextUtils.isEmpty(mTable.getVercode()) && !checkMd5(mTable.getVercode(), mFile))) {
				mTable.setRedownloadtype(1);
				LDBHelper.update(context, moduleTable.class, mTable);
				mFile.delete();
				return (retcode = 2);
			}
			// For an APK, redownloadtype 2 records that the verified file still needs installing.
			// loadModuleForm reads it and installs instead of launching.
			if (3 == mTable.getType()) {
				mTable.setRedownloadtype(2);
				LDBHelper.update(context, moduleTable.class, mTable);
				return retcode;
			}
			if (TextUtils.isEmpty(iTable.getBasemodulename())) {
				return retcode;
			}
			// Base module names are separated by '|'. For "a|b", a is checked and then b, and the
			// first failing name decides the result. Base modules get only existence checks, with
			// no MD5.
			String[] baseModules = iTable.getBasemodulename().split("\\|");
			if (baseModules == null || baseModules.length <= 0) {
				return retcode;
			}
			for (int i = 0; i < baseModules.length; i++) {
				// reset clears the previous where clause, so each lookup filters on exactly one
				// name.
				mBuilder.reset();
				mBuilder.where().eq("name", baseModules[i]);
				mTable = LDBHelper.queryForFirst(context, moduleTable.class, mBuilder.prepare());
				if (mTable == null) {
					logError("moduleTable is null on name " + baseModules[i]);
					return (retcode = -1);
				}
				if (1 == mTable.getRedownloadtype()) {
					deleteFile(mTable.getFilepath());
					return (retcode = 2);
				}
				if (TextUtils.isEmpty(mTable.getFilepath())) {
					mTable.setRedownloadtype(1);
					LDBHelper.update(context, moduleTable.class, mTable);
					deleteFile(mTable.getFilepath());
					return (retcode = 2);
				}
				mFile = new File(mTable.getFilepath());
				if (!mFile.exists() || !mFile.isFile()) {
					mTable.setRedownloadtype(1);
					LDBHelper.update(context, moduleTable.class, mTable);
					deleteFile(mTable.getFilepath());
					return (retcode = 2);
				}
			}
		} catch (Exception e) {
		}
		return retcode;
	}


	/**
	 * Receives activity results from the framework. Request code 10 belongs to the unknown-sources
	 * settings screen opened by checkInstallPermission. The listener unregisters on any result for
	 * that code. Only result -1, Activity.RESULT_OK, goes on to install the remembered
	 * apkFilePath; in every other case the method returns null.
	 */
	@Override
	public Object onLSMsg(int id, Object... data) {
		try {
			// 安装未知来源应用的授权结果
			if (id == GlobalEventCode.OnActivityResult) {
				if (data != null && 1 < data.length && data[0] instanceof Integer && data[1] instanceof Integer) {
					if (10 == Integer.valueOf(data[0].toString())) {
						FrameworkManager.getInstance().removeILSMsgListener(this);
						if (-1 == Integer.valueOf(data[1].toString())) {
							installApk();
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * The check applies only on API 26 and later, for apps targeting 26 or later. When installs
	 * are not allowed, it registers for the activity result, opens the settings screen with
	 * request code 10 and returns false, so the caller defers the install. Here the context must
	 * be an Activity.
	 */
	private boolean checkInstallPermission() {
		try {
			if (context == null) {
				return true;
			}
			if (Build.VERSION.SDK_INT >= 26) {
				if (context.getApplicationInfo().targetSdkVersion >= 26) {
					if (!context.getPackageManager().canRequestPackageInstalls()) {
						// Registered before the settings screen opens, so the result can reach
						// onLSMsg.
						FrameworkManager.getInstance().addILSMsgListener(this);
						Uri packageURI = Uri.parse("package:" + context.getPackageName());
						// 注意这个是8.0新API
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
						((Activity) context).startActivityForResult(intent, 10);
						return false;
					}
				}
			}
		} catch (Exception e) {
		}
		return true;
	}


	/**
	 * Reads apkFilePath, so startApkInstall must set it first. The intent carries NEW_TASK because
	 * the install screen is started from the stored context.
	 */
	private void installApk() {
		try {
			if (context == null) {
				return;
			}
			File file = new File(apkFilePath);
			if (!file.exists() || !file.isFile()) {
				return;
			}
			// On API 24 and later with a configured FileProvider authority, the install screen
			// gets a content Uri with a read grant. Otherwise it gets a file Uri typed as a
			// package archive.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 判读版本是否在7.0以上
			if (Build.VERSION.SDK_INT >= 24 && !TextUtils.isEmpty(FrameworkManager.getInstance().getFileProvider())) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri apkUri = FileProvider.getUriForFile(context, FrameworkManager.getInstance().getFileProvider(), file);//在AndroidManifest中的android:authorities值
				if (apkUri != null) {
					intent.setDataAndType(apkUri, context.getContentResolver().getType(apkUri));
				}
			} else {
				Uri uri = Uri.fromFile(file);
				if (uri != null) {
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
				}
			}
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}


	/**
	 * 启动apk安装
	 */
	private boolean startApkInstall(String filePath) {
		// Returns false only when a non-empty path points to no regular file. It returns true when
		// the install is started, when it is deferred for permission, and when the path is empty.
		// loadModuleForm turns false into redownloadtype 1.
		try {
			if (!TextUtils.isEmpty(filePath)) {
				apkFilePath = filePath;
				File file = new File(filePath);
				if (file.exists() && file.isFile()) {
					if (checkInstallPermission()) {
						installApk();
					}
				} else {
					return false;
				}
			}
		} catch (Exception e) {
		}
		return true;
	}


	/**
	 * 启动activity
	 */
	private boolean launchActivity(ApkInfo info, String loginParameter) {
		// Launches the stored package and activity directly as a new task. Returns true once
		// startActivity returns, and false on missing input or any exception.
		try {
			if (context == null || info == null) {
				return false;
			}
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.LAUNCHER");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(new ComponentName(info.packageName, info.activityName));
			// 处理登录参数
			if (!TextUtils.isEmpty(loginParameter)) {
				// The login parameter has the form key=value|key=value. Each value is trimmed, its
				// placeholders are filled from the signed-in user, and it is added as a string
				// extra.
				Bundle bundle = new Bundle();
				String[] params = loginParameter.split("\\|");
				if (params != null && params.length > 0) {
					for (int i = 0; i < params.length; i++) {
						if (!TextUtils.isEmpty(params[i])) {
							// A pair must split into exactly two non-empty parts, so a value that
							// contains '=' is skipped. For example, "user={username}|mode=1"
							// yields user set to the user name and mode set to 1.
							String[] ps = params[i].split("=");
							if (ps != null && 2 == ps.length && !TextUtils.isEmpty(ps[0]) && !TextUtils.isEmpty(ps[1])) {
								String value = ps[1].trim();
								if (!TextUtils.isEmpty(value)) {
									if (value.contains("{username}")) {
										// quoteReplacement stops a '$' or '\' inside the user name
										// from being read as a regex group reference.
										value = value.replaceAll("\\{username\\}", Matcher.quoteReplacement(FrameworkManager.getInstance().getUserName()));
									}
									if (value.contains("{password}")) {
										value = value.replaceAll("\\{password\\}", Matcher.quoteReplacement(FrameworkManager.getInstance().getPassWord()));
									}
									if (value.contains("{cardno}")) {
										// The card number comes from the user's detail bean. When
										// no cardno entry exists, the placeholder stays in the
										// value as literal text.
										UserInfo uInfo = FrameworkManager.getInstance().getUserInfo();
										if (uInfo != null && uInfo.getDetail() != null && uInfo.getDetail().containsKey("cardno")) {
											value = value.replaceAll("\\{cardno\\}", Matcher.quoteReplacement(uInfo.getDetail().getString("cardno")));
										}
									}
									intent.putExtra(ps[0], value);
									bundle.putString(ps[0], value);
								}
							}
						}
					}
				}
				// The bundle holds the same pairs already added one at a time, so this merge
				// leaves the same keys and values.
				intent.putExtras(bundle);
			}
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
		}
		return false;
	}


	/**
	 * load模块窗口
	 */
	private void loadModuleForm(moduleInstallTable iTable, DataInfo dInfo) {
		// Dispatches on the main module's type. Every path that does not return ends at the
		// failure toast below, including types 1 and 2, unknown types, a missing row, and a type-0
		// module that failed to load.
		try {
			if (context != null && iTable != null && dInfo != null) {
				QueryBuilder mBuilder = LDBHelper.getQueryBuilder(context, moduleTable.class);
				if (mBuilder != null) {
					mBuilder.where().eq("name", iTable.getMainmodulename());
					moduleTable mTable = LDBHelper.queryForFirst(context, moduleTable.class, mBuilder.prepare());
					if (mTable != null) {
						switch (mTable.getType()) {
							case 0:
								// The class name passed in the request overrides the install
								// record's classpath. The loaded object is used only if it is an
								// LFView or an IPushReceiver.
								Object obj = FrameworkManager.getInstance().loadModule(context, iTable.getMainmodulename(), iTable.getBasemodulename(), (!TextUtils.isEmpty(dInfo.clsname) ? dInfo.clsname : iTable.getClasspath()));
								if (obj != null) {
									if (obj instanceof LFView) {
										if (obj instanceof IModule) {
											// IModule is checked before showing, so the form
											// already has its data source, names, credentials and
											// level when showForm displays it.
											EntityBean eBean = new EntityBean();
											eBean.put("DataSourceName", iTable.getDatasource());
											eBean.put("ModuleName", iTable.getName());
											eBean.put("FormTitle", iTable.getShowname());
											eBean.put("UserName", FrameworkManager.getInstance().getUserName());
											eBean.put("UserPassword", FrameworkManager.getInstance().getPassWord());
											// The level comes from the queued request, which
											// captured formLevel when it was created.
											eBean.put("FormLevel", dInfo.level);
											((IModule) obj).setParameter(eBean);
										}
										FrameworkManager.getInstance().showForm(context, (LFView) obj, dInfo.level);
									} else if (obj instanceof IPushReceiver) {
										((IPushReceiver) obj).setFormLevel(0);
										((IPushReceiver) obj).setResName(dInfo.resname);
										((IPushReceiver) obj).setParameter(dInfo.params);
										((IPushReceiver) obj).show();
									}
									return;
								}
								break;
							case 1:
								break;
							case 2:
								break;
							case 3:
								// redownloadtype 2 is set by checkModuleState after the APK file
								// has been verified. A started or deferred install resets it to 0.
								// A vanished file sets 1, so the next load downloads it again.
								if (2 == mTable.getRedownloadtype()) {
									if (startApkInstall(mTable.getFilepath())) {
										mTable.setRedownloadtype(0);
										LDBHelper.update(context, moduleTable.class, mTable);
									} else {
										mTable.setRedownloadtype(1);
										LDBHelper.update(context, moduleTable.class, mTable);
									}
									return;
								}
								String clsname = iTable.getClasspath();
								// Tries to launch the installed app first. If the package is
								// missing, getApkInfo returns null, launchActivity returns false,
								// and the stored APK is installed instead.
								if (launchActivity(getApkInfo(TextUtils.isEmpty(clsname) ? getArchivePackageName(mTable.getFilepath()) : clsname, iTable), iTable.getLoginparameter())) {
									return;
								}
								if (startApkInstall(mTable.getFilepath())) {
									return;
								}
								break;
							case 4:
								// Opens the stored URL at the queued level, titled from the
								// install record.
								if (LWebHelper.getInstance().load(dInfo.level, mTable.getUrl(), iTable.getTitle())) {
									return;
								}
								break;
							case 5:
								// Type 5 and type 6 use the same call with the same class name
								// rule as type 0; only checkModuleState treats them differently.
								if (FrameworkManager.getInstance().loadWeex(context, iTable.getMainmodulename(), iTable.getBasemodulename(), (!TextUtils.isEmpty(dInfo.clsname) ? dInfo.clsname : iTable.getClasspath()))) {
									return;
								}
								break;
							case 6:
								if (FrameworkManager.getInstance().loadWeex(context, iTable.getMainmodulename(), iTable.getBasemodulename(), (!TextUtils.isEmpty(dInfo.clsname) ? dInfo.clsname : iTable.getClasspath()))) {
									return;
								}
								break;
							default:
								break;
						}
					}
				}
			}
			Toast.makeText(context, loadFailText, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			logError("error: " + Log.getStackTraceString(e));
		}
	}


	/**
	 * 下载模块文件
	 */
	private boolean downloadModule(moduleTable mTable) {
		// Downloads into tempDir, checks the MD5 when the row has a vercode, and on success moves
		// the file into modulesDir and records the new path. The return value is the download and
		// MD5 result.
		boolean retcode = false;
		File tempFile;
		try {
			if (context == null || mTable == null) {
				return retcode;
			}
			String filename = mTable.getName();
			// The file suffix follows the type: 0 gives .dex, 1 gives .so, 2 and 5 give .zip, 3
			// gives .apk. Other types keep the bare module name.
			switch (mTable.getType()) {
				case 0:
					filename += ".dex";
					break;
				case 1:
					filename += ".so";
					break;
				case 2:
					filename += ".zip";
					break;
				case 3:
					filename += ".apk";
					break;
				case 5:
					filename += ".zip";
					break;
				default:
					break;
			}
			tempFile = new File(tempDir + filename);
			// Progress callbacks reach the listener directly on the download thread. Errors are
			// posted as message -4, so onLoadError runs on the Handler thread.
			retcode = FrameworkManager.getInstance().getClient().download(mTable.getUrl(), tempFile, new ProcessHandler() {
				@Override
				public void onStart(long total) {
					if (listener != null) {
						listener.onLoadTotal(total);
					}
				}


				@Override
				public void onProcess(long percent, long bytes) {
					if (listener != null) {
						listener.onLoadCurrent(bytes);
						listener.onLoadProcess(percent);
					}
				}


				@Override
				public void onComplete() {
				}


				@Override
				public boolean getCancle() {
					// Never requests cancellation, so each download runs until it completes or
					// fails.
					return false;
				}


				@Override
				public void onError(String errorMessage, Exception e) {
					Message msg = handler.obtainMessage();
					if (msg != null) {
						msg.what = -4;
						msg.obj = errorMessage;
						handler.sendMessage(msg);
					}
				}
			}, null, null);
		} catch (Exception e) {
			return retcode;
		}
		try {
			if (retcode && !TextUtils.isEmpty(mTable.getVercode())) {
				retcode = checkMd5(mTable.getVercode(), tempFile);
			}
			// 校验通过后移动到模块目录
			if (retcode && FrameworkManager.getInstance().moveFile(tempFile.getAbsolutePath(), modulesDir)) {
				// The path is built from modulesDir plus the temp file's name, which assumes
				// moveFile keeps that name.
				mTable.setFilepath(modulesDir + tempFile.getName());
				if (mTable.getType() == 0) {
					// Sets bit 1 for type 0 and bit 2 for types 2 and 5 with OR, leaving the other
					// bits as they were.
					mTable.setIntother(mTable.getIntother() | 1);
				} else if (2 == mTable.getType() || 5 == mTable.getType()) {
					mTable.setIntother(mTable.getIntother() | 2);
				}
				// Saving 0 clears the pending mark, so the pending-download queries will not pick
				// this row up again.
				mTable.setRedownloadtype(0);
				LDBHelper.update(context, moduleTable.class, mTable);
			}
		} catch (Exception e) {
		}
		return retcode;
	}


	/**
	 * 异步下载需要相关模块文件
	 */
	private void downloadModulesAsync(final moduleInstallTable iTable) {
		// Runs on a framework task and downloads the main module plus its '|'-separated base
		// modules in order. Each module gets up to three attempts, 3.2 seconds apart. A module
		// whose three attempts all fail does not stop the others; the final checkModuleState
		// decides the outcome.
		if (context != null && iTable != null) {
			FrameworkManager.getInstance().doTask(new Runnable() {
				@Override
				public void run() {
					try {
						String allNeedModules = iTable.getMainmodulename();
						if (iTable.getBasemodulename() != null && !"".equals(iTable.getBasemodulename())) {
							// For example, main "m" with bases "a|b" gives "m|a|b", which produces
							// the steps "1/3", "2/3" and "3/3".
							allNeedModules += "|" + iTable.getBasemodulename();
						}
						if (!TextUtils.isEmpty(allNeedModules)) {
							String[] modules = allNeedModules.split("\\|");
							if (modules != null && modules.length > 0) {
								handler.sendEmptyMessage(-1);
								QueryBuilder mBuilder = LDBHelper.getQueryBuilder(context, moduleTable.class);
								if (mBuilder == null) {
									return;
								}
								for (int i = 0; i < modules.length; i++) {
									mBuilder.reset();
									mBuilder.where().eq("name", modules[i]);
									moduleTable mTable = LDBHelper.queryForFirst(context, moduleTable.class, mBuilder.prepare());
									if (mTable != null) {
										if (handler != null) {
											Message msg = handler.obtainMessage();
											if (msg != null) {
												// Message -2 carries the display name for
												// onLoadTask, and -3 carries the step text for
												// onLoadStep.
												msg.what = -2;
												msg.obj = mTable.getShowname();
												handler.sendMessage(msg);
											}
											msg = handler.obtainMessage();
											if (msg != null) {
												msg.what = -3;
												msg.obj = (i + 1) + "/" + modules.length;
												handler.sendMessage(msg);
											}
										}
										for (int j = 0; j < 3; j++) {
											if (downloadModule(mTable)) {
												break;
											}
											LogHelper.getInstance().e(getClass(), "download error by " + mTable.getShowname());
											showToast("数据下载失败，开始重试[" + (j + 1) + "]");
											Thread.sleep(3200);
										}
									}
								}
							}
						}
					} catch (Exception e) {
					} finally {
						// 重新加载当前资源并通知结束
						if (handler != null) {
							Message msg = handler.obtainMessage();
							if (msg != null) {
								msg.what = 0;
								// After the downloads, the state is checked again. A result of 2
								// means files are still missing, so the Handler pops the request
								// and shows the failure toast. Any other result makes it look the
								// queued request up by obj and run loadResource again.
								msg.arg1 = (2 == checkModuleState(iTable) ? 0 : 1);
								msg.obj = iTable.getName();
								handler.sendMessage(msg);
							}
							// Always sent, even after a failure, so the listener's onLoadFinish
							// pairs with the earlier onLoadStart.
							handler.sendEmptyMessage(-5);
						}
					}
				}
			});
		}
	}


	/**
	 * show toast
	 */
	private void showToast(String content) {
		// Posts message -6 so the toast is shown on the Handler thread. This is how worker threads
		// report retries.
		try {
			if (!TextUtils.isEmpty(content) && handler != null) {
				Message msg = handler.obtainMessage();
				if (msg != null) {
					msg.what = -6;
					msg.obj = content;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
		}
	}


	/**
	 * 检查不完整的文件
	 */
	private boolean hasBrokenFiles() {
		// Scans every row with floatother 1 and type 0 or 2, without stopping early, so all broken
		// rows are marked. A row counts as broken if it is already pending, has an empty path, a
		// missing file, or a wrong MD5. A file with a wrong MD5 is also deleted.
		boolean retcode = false;
		try {
			if (context == null) {
				return retcode;
			}
			QueryBuilder mBuilder = LDBHelper.getQueryBuilder(context, moduleTable.class);
			if (mBuilder == null) {
				return retcode;
			}
			// ORMLite builds the clause from the inner calls, giving floatother = 1 AND (type = 0
			// OR type = 2).
			Where<moduleTable, String> where = mBuilder.where();
			if (where != null) {
				where.and(
						where.eq("floatother", 1),
						where.or(
								where.eq("type", 0),
								where.eq("type", 2)
						)
				);
			}
			List<moduleTable> list = LDBHelper.query(context, moduleTable.class, mBuilder.prepare());
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					if (1 == list.get(i).getRedownloadtype()) {
						retcode = true;
					}
					if (TextUtils.isEmpty(list.get(i).getFilepath())) {
						list.get(i).setRedownloadtype(1);
						LDBHelper.update(context, moduleTable.class, list.get(i));
						retcode = true;
					} else {
						File file = new File(list.get(i).getFilepath());
						if (!file.exists() || !file.isFile()) {
							list.get(i).setRedownloadtype(1);
							LDBHelper.update(context, moduleTable.class, list.get(i));
							retcode = true;
						} else {
							if (!TextUtils.isEmpty(list.get(i).getVercode())) {
								if (!checkMd5(list.get(i).getVercode(), file)) {
									list.get(i).setRedownloadtype(1);
									LDBHelper.update(context, moduleTable.class, list.get(i));
									retcode = true;
									file.delete();
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return retcode;
	}


	/**
	 * 下载基础dex
	 */
	private boolean downloadBaseDexs() {
		// Returns true immediately when no base row is pending. Otherwise it downloads each
		// pending floatother-1 row of type 0 or 2, and stops at the first row that fails all three
		// attempts, returning false. loadbase treats false as a base load failure.
		boolean retcode = false;
		try {
			QueryBuilder mBuilder = LDBHelper.getQueryBuilder(context, moduleTable.class);
			if (mBuilder == null) {
				return retcode;
			}
			Where<moduleTable, String> where = mBuilder.where();
			if (where != null) {
				where.and(
						where.eq("floatother", 1),
						where.eq("redownloadtype", 1),
						where.or(
								where.eq("type", 0),
								where.eq("type", 2)
						)
				);
			}
			// A count query runs first so the common case of nothing pending costs no row fetch.
			// Count mode is then switched off before the rows are queried.
			mBuilder.setCountOf(true);
			long count = mBuilder.countOf();
			if (0 >= count) {
				return true;
			}
			mBuilder.setCountOf(null);
			List<moduleTable> list = LDBHelper.query(context, moduleTable.class, mBuilder.prepare());
			if (list == null || list.size() <= 0) {
				return retcode;
			}
			handler.sendEmptyMessage(-1);
			for (int i = 0; i < list.size(); i++) {
				if (handler != null) {
					Message msg = handler.obtainMessage();
					if (msg != null) {
						msg.what = -2;
						msg.obj = list.get(i).getShowname();
						handler.sendMessage(msg);
					}
					msg = handler.obtainMessage();
					if (msg != null) {
						msg.what = -3;
						msg.obj = (i + 1) + "/" + list.size();
						handler.sendMessage(msg);
					}
				}
				for (int j = 0; j < 3; j++) {
					retcode = downloadModule(list.get(i));
					if (retcode) {
						break;
					}
					LogHelper.getInstance().e(getClass(), "download base dexs error: " + list.get(i).getShowname());
					showToast("数据下载失败，开始重试[" + (j + 1) + "]");
					Thread.sleep(3200);
				}
				if (!retcode) {
					break;
				}
			}
		} catch (Exception e) {
		}
		return retcode;
	}


	/**
	 * 下载资源
	 */
	private void downloadPendingModules() {
		// Downloads every pending row of type 0, 1, 2 or 5, 50 rows per pass. Successful rows drop
		// out of the query, so each pass fetches new work. For example, with 120 pending and all
		// downloads succeeding, three passes handle 50, 50 and 20 rows.
		try {
			if (context == null) {
				return;
			}
			QueryBuilder mBuilder = LDBHelper.getQueryBuilder(context, moduleTable.class);
			if (mBuilder == null) {
				return;
			}
			Where<moduleTable, String> where = mBuilder.where();
			if (where != null) {
				where.and(
						where.eq("redownloadtype", 1),
						where.or(
								where.eq("type", 0),
								where.eq("type", 1),
								where.eq("type", 2),
								where.eq("type", 5)
						)
				);
			}
			mBuilder.setCountOf(true);
			long count = mBuilder.countOf();
			if (0 >= count) {
				return;
			}
			mBuilder.setCountOf(null);
			// 每次最多处理50条，剩余的递归处理
			mBuilder.limit(50L);
			List<moduleTable> list = mBuilder.query();
			if (list == null || list.size() <= 0) {
				return;
			}
			handler.sendEmptyMessage(-1);
			boolean loaded = false;
			// loaded becomes true as soon as any single download in the pass succeeds. One success
			// is enough to allow the next pass.
			for (int i = 0; i < list.size(); i++) {
				if (handler != null) {
					Message msg = handler.obtainMessage();
					if (msg != null) {
						msg.what = -2;
						msg.obj = list.get(i).getShowname();
						handler.sendMessage(msg);
					}
					msg = handler.obtainMessage();
					if (msg != null) {
						msg.what = -3;
						msg.obj = (i + 1) + "/" + list.size();
						handler.sendMessage(msg);
					}
				}
				for (int j = 0; j < 3; j++) {
					if (downloadModule(list.get(i))) {
						loaded = true;
						break;
					}
					LogHelper.getInstance().e(getClass(), "download error by " + list.get(i).getShowname());
					showToast("数据下载失败，开始重试[" + (j + 1) + "]");
					Thread.sleep(3200);
				}
			}
			// 本批全部下载失败时不再递归（失败的记录仍会被再次查出）
			if (count > 50 && loaded) {
				downloadPendingModules();
			}
		} catch (Exception e) {
		}
	}


	/**
	 * 加载资源
	 *
	 * @param dataInfo : 队列中的资源
	 */
	private void loadResource(final DataInfo dataInfo) {
		// Serves the queue head. When no local install record exists, the record is fetched on a
		// worker, which posts message 0. arg1 1 re-enters here with the stored record; arg1 0 pops
		// the request and shows the failure toast. State 2 leaves the request at the head, with
		// busy still set, until the download task posts its own message 0.
		try {
			if (context == null) {
				return;
			}
			if (dataInfo == null) {
				return;
			}
			logInfo(dataInfo.resname + " start");
			moduleInstallTable iTable = FrameworkManager.getInstance().getModuleInstallTable(context, dataInfo.resname, FrameworkManager.getInstance().getUserName());
			if (iTable == null) {
				// 本地没有安装信息，先从服务端获取
				FrameworkManager.getInstance().doTask(new Runnable() {
					@Override
					public void run() {
						EntityBean result = null;
						try {
							// The resource name is sent as the only argument. A non-null result is
							// saved as the install record for the current user.
							result = FrameworkManager.getInstance().getClient().call("studiov2_app_searchProjectResource", EntityBean.class, new String[]{dataInfo.resname});
							if (result != null) {
								FrameworkManager.getInstance().setModuleInstall(context, dataInfo.resname, FrameworkManager.getInstance().getUserName(), result);
							}
						} catch (Exception e) {
						} finally {
							if (handler != null) {
								Message msg = handler.obtainMessage();
								if (msg != null) {
									msg.what = 0;
									msg.arg1 = (null == result ? 0 : 1);
									msg.obj = dataInfo.resname;
									handler.sendMessage(msg);
								}
							}
						}
					}
				});
				return;
			}
			int retcode = checkModuleState(iTable);
			if (retcode == -1) {
				// The request is popped before the toast, so the next request may already have
				// started by the time the toast appears.
				finishCurrent();
				Toast.makeText(context, loadFailText, Toast.LENGTH_SHORT).show();
			} else if (retcode == 1) {
				loadModuleForm(iTable, dataInfo);
				finishCurrent();
			} else if (retcode == 2) {
				downloadModulesAsync(iTable);
			}
		} catch (Exception e) {
		}
	}


	/**
	 * 监听
	 */
	public void setListener(ILoadListener listener) {
		this.listener = listener;
	}


	/**
	 * 加载基础资源定义和模块文件
	 */
	public synchronized void loadbase(final boolean forceReload) {
		// Runs on a framework task and refreshes the base resource first, then every other module
		// definition. The finally block always posts the state, where 1 finishes initialisation
		// and 2 shows the reload form, followed by -5.
		FrameworkManager.getInstance().doTask(new Runnable() {
			public void run() {
				// 1: 初始化完成, 2: 基础资源加载失败
				int state = 1;
				// The base resource is skipped when no widget resource name is configured. For
				// example, a local definition time of 1200 against a server maximum of 1000 skips
				// the fetch. A local time of 0, or any time older than the server's, triggers it.
				boolean needsUpdate = true;
				boolean downloadBase = false;
				EntityBean[] result = null;
				try {
					if (!TextUtils.isEmpty(FrameworkManager.getInstance().getWidgetResourceName())) {
						if (hasBrokenFiles()) {
							needsUpdate = true;
						} else {
							long lastTime = FrameworkManager.getInstance().getModuleDefinitionLastOneTime(context, FrameworkManager.getInstance().getWidgetResourceName());
							if (0 < lastTime && lastTime >= (long) FrameworkManager.getInstance().getClient().call("studiov2_app_searchMaxDefineTime", Long.class, new Serializable[]{FrameworkManager.getInstance().getWidgetResourceName(), null, true})) {
								needsUpdate = false;
							} else {
								needsUpdate = true;
							}
						}
					} else {
						needsUpdate = false;
					}
					if (needsUpdate) {
						// Up to three attempts, 3.2 seconds apart. If all three fail, state stays
						// 2.
						for (int i = 0; i < 3; i++) {
							result = FrameworkManager.getInstance().getClient().call("studiov2_app_searchDefine", EntityBean[].class, new Serializable[]{FrameworkManager.getInstance().getWidgetResourceName(), null, true});
							if (result != null) {
								break;
							}
							showToast("获取基础数据失败，开始重试[" + (i + 1) + "]");
							Thread.sleep(3200);
						}
						if (result == null) {
							state = 2;
							LogHelper.getInstance().e(getClass(), "request studiov2_app_searchDefine null by " + FrameworkManager.getInstance().getWidgetResourceName());
							// The return still runs the finally block, so message 2 is posted and
							// the reload form appears.
							return;
						}
						// Only the base definitions get the extra argument 1. The other
						// definitions below use the shorter call.
						FrameworkManager.getInstance().initModuleDefinition(context, FrameworkManager.getInstance().getWidgetResourceName(), result, 1);
						// Base files must download before initialisation counts as complete. Any
						// base file that fails all its retries ends the run with state 2.
						downloadBase = downloadBaseDexs();
						if (!downloadBase) {
							state = 2;
							return;
						}
					}
					List<String> definitions = FrameworkManager.getInstance().getModuleDefinition();
					if (definitions != null && definitions.size() > 0) {
						for (int k = 0; k < definitions.size(); k++) {
							if (TextUtils.isEmpty(definitions.get(k))) {
								continue;
							}
							// Each definition is checked independently against its own server
							// time, so unchanged definitions are not fetched again.
							long lastTime = FrameworkManager.getInstance().getModuleDefinitionLastOneTime(context, definitions.get(k));
							if (0 < lastTime && lastTime >= (long) FrameworkManager.getInstance().getClient().call("studiov2_app_searchMaxDefineTime", Long.class, new Serializable[]{definitions.get(k), null, true})) {
								needsUpdate = false;
							} else {
								needsUpdate = true;
							}
							if (needsUpdate) {
								for (int i = 0; i < 3; i++) {
									result = FrameworkManager.getInstance().getClient().call("studiov2_app_searchDefine", EntityBean[].class, new Serializable[]{definitions.get(k), null, true});
									if (result != null) {
										break;
									}
									showToast("获取资源数据失败，开始重试[" + (i + 1) + "]");
									Thread.sleep(3200);
								}
								if (result == null) {
									state = 2;
									LogHelper.getInstance().e(getClass(), "request studiov2_app_searchDefine null by " + definitions.get(k));
									return;
								}
								FrameworkManager.getInstance().initModuleDefinition(context, definitions.get(k), result);
							}
						}
						// Pending module files are downloaded up front only when the framework
						// enables it. Otherwise they download when first requested.
						if (FrameworkManager.getInstance().getDownloadResources()) {
							downloadPendingModules();
						}
					}
				} catch (Exception e) {
					// 异常时按当前状态通知
				} finally {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						if (msg != null) {
							msg.what = state;
							// Becomes onLoadInitFinish's flag: 1 when the reload was forced or
							// base files were downloaded during this run.
							msg.arg1 = (forceReload || downloadBase ? 1 : 0);
							handler.sendMessage(msg);
						}
						handler.sendEmptyMessage(-5);
					}
				}
			}
		});
	}


	/**
	 * load
	 *
	 * @param resname: 资源名
	 */
	public void load(String resname) {
		load(resname, null);
	}


	/**
	 * load
	 *
	 * @param resname: 资源名
	 * @param clsname: 类名
	 */
	public void load(String resname, String clsname) {
		load(resname, clsname, null);
	}


	/**
	 * load
	 *
	 * @param resname: 资源名
	 * @param clsname: 类名
	 * @param params:  附加参数
	 */
	public void load(String resname, String clsname, EntityBean params) {
		// Before initialisation, or while another request runs, this only queues; message 1 or
		// finishCurrent starts it later.
		addToQueue(resname, clsname, params);
		loadNext();
	}


	/**
	 * 设置界面层级
	 */
	public void setFormLevel(int formLevel) {
		this.formLevel = formLevel;
	}


	/**
	 * 初始化
	 */
	public void init(Context context) {
		// Must run before loadbase or load, because every database, package manager and toast call
		// uses this context. It also creates the temp and module directories when they are
		// missing.
		try {
			/** 保存上下文 */
			this.context = context;
			File file = new File(tempDir);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdirs();
			}
			file = new File(modulesDir);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdirs();
			}
		} catch (Exception e) {
		}
	}


	/**
	 * 获取单例对象
	 */
	public static synchronized LLoadHelper getInstance() {
		/** 空则创建 */
		if (instance == null) {
			// The constructor does nothing; init and loadbase must still be called on the returned
			// object.
			instance = new LLoadHelper();
		}
		/** 返回对象 */
		return instance;
	}


	protected class DataInfo {
		public String resname = null;
		public String clsname = null;
		public EntityBean params = null;
		/**
		 * Captures formLevel when the request is queued, not when it is served.
		 */
		public int level = formLevel;

		public DataInfo(String resname, String clsname, EntityBean params) {
			this.resname = resname;
			this.clsname = clsname;
			this.params = params;
		}
	}


	/**
	 * Turns worker messages into actions on the Handler thread. -6 shows a toast, -5 to -1 go to
	 * the listener's finish, error, step, task and start callbacks, 0 continues or fails the
	 * current request, 1 completes initialisation, and 2 shows the reload form. Always returns
	 * false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try {
			if (msg != null) {
				if (-6 == msg.what) {
					if (msg.obj != null && context != null) {
						Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
				} else if (-5 == msg.what) {
					if (listener != null) {
						listener.onLoadFinish();
					}
				} else if (-4 == msg.what) {
					if (listener != null && msg.obj != null) {
						listener.onLoadError(msg.obj.toString());
					}
				} else if (-3 == msg.what) {
					if (listener != null && msg.obj != null) {
						listener.onLoadStep(msg.obj.toString());
					}
				} else if (-2 == msg.what) {
					if (listener != null && msg.obj != null) {
						listener.onLoadTask(msg.obj.toString());
					}
				} else if (-1 == msg.what) {
					if (listener != null) {
						listener.onLoadStart();
					}
				} else if (0 == msg.what) {
					if (1 == msg.arg1) {
						if (msg.obj != null && msg.obj instanceof String) {
							loadResource(findDataInfo(msg.obj.toString()));
						}
					} else {
						// When arg1 is not 1, the install record or the module files could not be
						// obtained, so the request is dropped and the next one starts.
						finishCurrent();
						Toast.makeText(context, loadFailText, Toast.LENGTH_SHORT).show();
					}
				} else if (1 == msg.what) {
					if (listener != null) {
						listener.onLoadInitFinish(1 == msg.arg1);
					}
					// This is the only place initDone is set. Clearing busy and calling loadNext
					// releases every request queued before initialisation.
					initDone = true;
					busy = false;
					loadNext();
				} else if (2 == msg.what) {
					// busy stays true here, so queued requests wait until a reload succeeds and
					// posts message 1.
					showBaseLoadError();
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
}
