/*
 * Progress callbacks for a load: start, named tasks and steps, numeric progress, current and total
 * counts, errors, finish and init result.
 */
package com.quarador.android;

public interface ILoadListener {
	public void onLoadStart();

	public void onLoadTask(String task);

	public void onLoadStep(String step);

	public void onLoadProcess(long process);

	public void onLoadCurrent(long current);

	public void onLoadTotal(long total);

	public void onLoadError(String errmsg);

	public void onLoadFinish();

	public void onLoadInitFinish(boolean success);
}
