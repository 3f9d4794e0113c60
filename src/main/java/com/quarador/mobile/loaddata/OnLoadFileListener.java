/*
 * Callbacks that report a file load starting, progressing, finishing with a flag and file index,
 * or failing.
 */
package com.quarador.mobile.loaddata;

public abstract interface OnLoadFileListener {

	public abstract void onLoadFinish(int flag, int currentFile);

	public abstract void onLoading(int paramInt1);

	public abstract void onLoadFileStar(int paramInt);

	public abstract void onLoadError(int paramInt);
}
