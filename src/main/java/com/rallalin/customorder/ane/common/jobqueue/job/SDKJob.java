/*
 * Base class for queued background jobs: the queue calls onRun(), which hands control to each
 * subclass's process(). Any throwable from process() asks the queue to run the job again.
 * Subclasses read the app key through appKey() at run time, so the key is never stored with the
 * serialized job.
 */
package com.rallalin.customorder.ane.common.jobqueue.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

public abstract class SDKJob extends Job {

	protected static final int DEFAULT_PRIORITY = 10;

	private static final long serialVersionUID = 1L;

	protected SDKJob(Params params) {
		super(params);
	}

	/**
	 * Jobのパラメータを暗号化したアプリケーションキー。キーはJobと共に永続化せず、実行時にAppConfから読む
	 */
	protected static String appKey() throws Exception {
		// A new CommonLogic instance is built on every call, so the key matches the configuration
		// when the job runs, not when it was queued.
		return new CommonLogic() { }.getAppConf().getAppKey();
	}

	/**
	 * Jobの実処理。onRun()から呼ばれる
	 */
	protected abstract void process() throws Throwable;

	/**
	 * Jobがキューに追加されたときに呼ばれるメソッド
	 */
	@Override
	public void onAdded() {
	}

	/**
	 * このメソッド内でprocess()が呼ばれる 注：JobQueue管理下の別スレッドで呼ばれる（Android的なUIスレッドでは無い）
	 */
	@Override
	public void onRun() throws Throwable {
		// Exceptions from process() are not caught here; they reach the queue, which then consults
		// shouldReRunOnThrowable().
		this.process();
	}

	/**
	 * Jobがキャンセルされたときに呼ばれる
	 */
	@Override
	protected void onCancel() {
	}

	/**
	 * 例外発生時、そのJobを再実行するかどうかの判断。
	 * 再実行する場合、trueを返す。処理を終了させる場合、falseを返す。
	 */
	@SuppressWarnings("static-method")
	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// Returning true for every throwable means no failure type is treated as final by this
		// class; any limit on attempts comes from outside it.
		return true;
	}
}
