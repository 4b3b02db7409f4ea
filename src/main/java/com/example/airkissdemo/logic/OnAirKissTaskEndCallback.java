/*
 * Drives the broadcast loop on the dispatch thread. A zero result marks the precursor phase done
 * and re-queues the same task, so later runs broadcast data. A nonzero result logs an error and
 * stops re-queuing.
 */
package com.example.airkissdemo.logic;

import android.util.Log;

import com.example.airkissdemo.MainActivity;
import com.example.airkissdemo.core.BaseTask;
import com.example.airkissdemo.core.IOnTaskEndCallback;

import java.lang.ref.WeakReference;

public class OnAirKissTaskEndCallback implements IOnTaskEndCallback {

	public final static int ERR_NO = 0;

	public final static int ERR_NETWORK = -1;

	/**
	 * Weak, as the dispatch thread holds this callback: a discarded manager can still be
	 * finalized, which stops that thread.
	 */
	private WeakReference<AirKissManager> mManager;
	
	private static final String TAG = "AirKissDemo.OnAirKissTaskEndCallback";

	public OnAirKissTaskEndCallback(AirKissManager manager) {
		mManager = new WeakReference<AirKissManager>(manager);
	}

	@Override
	public void onTaskEnd(int ret, BaseTask task) {
		// Once the manager has been collected, results are dropped and nothing is re-queued.
		AirKissManager manager = mManager.get();
		if (manager == null) {
			return;
		}

		if (ret != ERR_NO) {

			Log.e(TAG, "AirKiss task error");
			manager.sendLogMsg(MainActivity.PRINT_ERR,
					"DatagramSocket.send error!", 0);
			
		} else {
			// The flag flips only once; each later success re-queues a data broadcast until
			// stopAirKiss clears mIsStarted.
			AirKissTask airKissTask = (AirKissTask)task;
			if (!airKissTask.mHasBroadcastPrecursor) {
				airKissTask.mHasBroadcastPrecursor = true;
			}
			manager.startNextTask(airKissTask);
		}

	}

}
