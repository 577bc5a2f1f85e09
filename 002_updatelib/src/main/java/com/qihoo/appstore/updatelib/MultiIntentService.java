/*
 * Runs each started intent on its own thread from a cached pool, calling the subclass's
 * onHandleIntent, so several intents can run at once. A shared counter, guarded by the instance
 * lock, tracks jobs in flight. The service stops itself only when that counter falls to zero,
 * passing the latest start id.
 */
package com.qihoo.appstore.updatelib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class MultiIntentService extends Service {

	private ExecutorService mExecutor;

	private boolean mRedelivery;

	private int mRunning;

	private int mLastStartId;

	public MultiIntentService(String name) {
	}

	public void setIntentRedelivery(boolean enabled) {
		mRedelivery = enabled;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mExecutor = Executors.newCachedThreadPool();
	}

	public void onStart(final Intent intent, final int startId) {
		synchronized (this) {
			// Updated under the same lock as the workers' finally block, so a start that arrives
			// while the last job ends is counted before the zero check.
			mRunning++;
			mLastStartId = startId;
		}
		mExecutor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					onHandleIntent(intent);
				} catch (Throwable exception) {
					Log.e("MultiIntentService", "onHandleIntent", exception);
				} finally {
					// 所有请求都处理完后才停止，用最新的startId
					synchronized (MultiIntentService.this) {
						if (--mRunning == 0) {
							stopSelf(mLastStartId);
						}
					}
				}												
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// With redelivery enabled, the system restarts the service with the same intent if it is
		// killed; otherwise it is not restarted.
		return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mExecutor.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onHandleIntent(Intent intent);
}
