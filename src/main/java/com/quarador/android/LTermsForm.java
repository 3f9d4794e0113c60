/*
 * Modal form that shows the terms of use in an LTermsView. Agreeing closes the form, records
 * consent locally and reports it to the server in the background. Declining closes the form and
 * sends the AppFinish event. The page comes from a saved URL, or else from terms.html in the app
 * directory on external storage, or else from a bundled asset.
 */
package com.quarador.android;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

public class LTermsForm extends LFView {

	private LTermsView _view = null;

	public LTermsForm(Context context) {
		super(context);
		setModalFrom(true);
		setBackKeyClose(false);
	}

	@Override
	public FormParameter getFormParameter() {
		return new FormParameter();
	}

	@Override
	public void init() {
		// 300 by 480 are density-independent sizes, which LTermsView multiplies by the screen
		// density.
		_view = new LTermsView(getContext(), 300, 480);
		_view.setListener(new LTermsView.ILTermsViewListener() {

			@Override
			public void onLTermsViewFinish(int result) {
				// The form closes first, whichever choice was made.
				closeForm(true);
				if (1 == result) {
					LTermsHelper.getInstance().setAgree(getContext());
					FrameworkManager.getInstance().doTask(new Runnable() {

						@Override
						public void run() {
							try {
								Boolean ret = FrameworkManager.getInstance().getClient().call("studiov6_app_saveAgreeMent", Boolean.class, new String[]{FrameworkManager.getInstance().getDeviceId_2()});
								// The upload flag is set only on an explicit true reply; a null,
								// false or failed call leaves it false.
								if (ret != null && ret)
									LTermsHelper.getInstance().setUpload(getContext());
							} catch (Exception e) {
							}
						}
					});
				} else {
					FrameworkManager.getInstance().LSMsgCall(GlobalEventCode.AppFinish, "appfinish");
				}
			}
		});
		String url = LTermsHelper.getInstance().getAgreeUrl(getContext());
		if (TextUtils.isEmpty(url)) {
			File file = new File(Environment.getExternalStorageDirectory(), FrameworkManager.getInstance().getAppdir() + File.separator + "system" + File.separator + "terms" + File.separator + "terms.html");
			// The external file takes priority over the bundled asset page whenever it exists.
			url = file.exists() ? "file://" + file.getAbsolutePath() : "file:///android_asset/terms/main.html";
		}
		_view.loadUrl(url);
	}

	@Override
	public View getView() {
		return _view;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void refreshByTime() {
	}
}
