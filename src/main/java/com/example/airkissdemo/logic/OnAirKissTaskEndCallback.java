package com.example.airkissdemo.logic;

import android.util.Log;

import com.example.airkissdemo.core.BaseTask;
import com.example.airkissdemo.core.IOnTaskEndCallback;

public class OnAirKissTaskEndCallback implements IOnTaskEndCallback {

	public final static int ERR_NO = 0;

	public final static int ERR_NETWORK = -1;

	private AirKissManager mManager;
	
	private static final String TAG = "AirKissDemo.OnAirKissTaskEndCallback";

	public OnAirKissTaskEndCallback(AirKissManager manager) {
		mManager = manager;
	}

	@Override
	public void onTaskEnd(int ret, BaseTask task) {

		// An error ends the loop because the task is not queued again. A success re-queues the
		// same task, switching it to data broadcast after the precursor, until stopAirKiss.
		if (ret != ERR_NO) {

			Log.e(TAG, "AirKiss task error");
			mManager.sendLogMsg(2,
					"DatagramSocket.send error!", 0);
			
		} else {
			AirKissTask airKissTask = (AirKissTask)task;
			if (!airKissTask.mHasBroadcastPrecursor) {
				airKissTask.mHasBroadcastPrecursor = true;
			}
			mManager.startNextTask(airKissTask);
		}

	}

}
