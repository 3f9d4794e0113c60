/*
 * Checks the server for a newer build of the app, downloads it and opens the system installer.
 * check hands the work to the framework's task runner. Once the task runs, finish is always called
 * and posts to the main thread, with -1 when the installer was launched and 0 otherwise.
 */
package com.quarador.android.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.quarador.LEAP.Base.Objects.EntityBean;
import com.quarador.android.FrameworkManager;
import com.quarador.android.LEncryptHelper;

import java.io.File;
import java.io.Serializable;

public class LAppUpdate {

	private Activity _activity = null;
	/**
	 * FileProvider authority used for the installer URI; set it before check.
	 */
	private String _fileProvider = null;
	private IAppUpdateListener _listener = null;
	private final Handler _handler = new Handler(Looper.getMainLooper());

	public LAppUpdate(Activity activity) {
		_activity = activity;
	}

	public void setFileProvider(String value) {
		_fileProvider = value;
	}

	public void setListener(IAppUpdateListener listener) {
		_listener = listener;
	}

	private void finish(final int result, final String filename) {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				if (_listener != null)
					_listener.onAppUpdateFinish(result, filename);
			}
		});
	}

	public void check(final String resname) {
		FrameworkManager.getInstance().doTask(new Runnable() {

			@Override
			public void run() {
				// Stays 0 on every path that does not reach startActivity, including exceptions,
				// which are swallowed.
				int result = 0;
				String filename = null;
				try {
					EntityBean[] beans = FrameworkManager.getInstance().getClient().call("studiov2_app_searchDefine", EntityBean[].class, new Serializable[]{resname, null, true});
					PackageInfo info = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
					EntityBean bean = beans != null && beans.length > 0 ? beans[0] : null;
					// Only the first result counts; server versionnumber 12 against installed 11
					// proceeds, while 11 or less ends with 0.
					if (bean != null && bean.getInt("versionnumber", 0) > info.versionCode && !TextUtils.isEmpty(bean.getString("url"))) {
						String url = bean.getString("url");
						File file = new File(_activity.getExternalFilesDir("update"), resname + ".apk");
						// Relative URLs get the server URL prefixed; the file is used only if
						// vercode is empty or equals its MD5, ignoring case.
						if (FrameworkManager.getInstance().getClient().download(url.startsWith("http") ? url : FrameworkManager.getInstance().getServerUrl() + url, file)
								&& (TextUtils.isEmpty(bean.getString("vercode")) || bean.getString("vercode").equalsIgnoreCase(LEncryptHelper.getInstance().MD5Code(file)))) {
							filename = file.getAbsolutePath();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(FileProvider.getUriForFile(_activity, _fileProvider, file), "application/vnd.android.package-archive");
							// Read permission lets the installer open the provider URI; NEW_TASK
							// is added with it.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
							_activity.startActivity(intent);
							result = -1;
						}
					}
				} catch (Exception e) {
				} finally {
					finish(result, filename);
				}
			}
		});
	}
}
