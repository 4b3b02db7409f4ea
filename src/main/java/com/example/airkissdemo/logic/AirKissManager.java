/*
 * Owns the dispatch thread, started in the constructor, and queues AirKiss tasks on it.
 * startAirKiss logs the encoded fields, sets mIsStarted, then queues the first task. The end
 * callback re-queues that same task through startNextTask while mIsStarted stays true, so
 * stopAirKiss ends the cycle after the running task finishes. Finalization stops the dispatch
 * thread.
 */
package com.example.airkissdemo.logic;

import com.example.airkissdemo.MainActivity;
import com.example.airkissdemo.Util.Util;
import com.example.airkissdemo.core.BaseTaskDispatchThread;
import com.example.airkissdemo.core.IOnTaskEndCallback;

public class AirKissManager {

	private BaseTaskDispatchThread mDispatch;

	private IOnTaskEndCallback mCallback;

	private MainActivity mMainActivity;

	private boolean mIsStarted;

	public AirKissManager(MainActivity mainActivity) {
		mMainActivity = mainActivity;
		mCallback = new OnAirKissTaskEndCallback(this);

		mDispatch = new AirKissTaskDispatchThread(mCallback);
		new Thread(mDispatch).start();
	}

	/**
	 * Building the task encodes the SSID and password at once, so the logged fields are exactly
	 * what will be broadcast.
	 */
	public int startAirKiss(String ssid, String pwd) {

		AirKissTask task = new AirKissTask(ssid, pwd);

		mMainActivity.sendLogMsg(MainActivity.PRINT_LOG,
				"original data:", 0);
		mMainActivity.sendLogMsg(MainActivity.PRINT_LOG,
				Util.byteArray2HexString(task.mAirKiss.getOriData(), task.mAirKiss.getOriData().length),
				0);
		
		mMainActivity.sendLogMsg(MainActivity.PRINT_LOG,
				"magic code field:", 0);
		mMainActivity.sendLogMsg(MainActivity.PRINT_LOG,
				Util.shortArray2HexString(task.mAirKiss.getMagicCode(), task.mAirKiss.getMagicCode().length),
				0);

		mMainActivity.sendLogMsg(MainActivity.PRINT_LOG,
				"prefix code field:", 0);
		mMainActivity.sendLogMsg(MainActivity.PRINT_LOG,
				Util.shortArray2HexString(task.mAirKiss.getPrefixCode(), task.mAirKiss.getPrefixCode().length),
				0);
		
		mMainActivity.sendLogMsg(MainActivity.PRINT_LOG,
				"sequences field:", 0);
		mMainActivity.sendLogMsg(MainActivity.PRINT_LOG,
				Util.shortArray2HexString(task.mAirKiss.getSequencesData(), task.mAirKiss.getSequencesData().length),
				0);

		// Set under this object's lock because startNextTask also reads it from the dispatch
		// thread via the callback.
		synchronized (this) {
			mIsStarted = true;
		}

		return startNextTask(task);
	}

	/**
	 * The do-while(false) only lets break skip queuing; 0 is returned whether or not the task was
	 * queued.
	 */
	public int startNextTask(AirKissTask task) {

		do {

			boolean isStarted = false;
			synchronized (this) {
				isStarted = mIsStarted;
			}
			if (isStarted) {
				mDispatch.startTask(task);
			} else {
				break;
			}

		} while (false);

		return 0;
	}

	public void stopAirKiss() {
		synchronized (this) {
			mIsStarted = false;
		}

	}

	public void sendLogMsg(int what, Object strObj, int arg2) {

		mMainActivity.sendLogMsg(what, strObj, arg2);
	}

	@Override
	protected void finalize() throws Throwable {
		mDispatch.stop();
		super.finalize();
	}
}
