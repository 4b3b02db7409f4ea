/*
 * Stand-in for the Java side of the native exdevice library, which can't be had here: it hands
 * the results of Java2CExDevice's stand-in runs to the handler that the app sets.
 */
package com.tencent.mm.plugin.exdevice.jni;

import android.os.Handler;

public class C2JavaExDevice {

	private static final String TAG = "AirKissDemo.C2JavaExDevice";

	/**
	 * what of the result message; its arg1 is 0 for a success and non-zero for a failure.
	 */
	static final int MSG_AIRKISS_RESULT = 1;

	private static final C2JavaExDevice mInstance = new C2JavaExDevice();

	private Handler mHandler;

	public static C2JavaExDevice getInstance() {
		return mInstance;
	}

	public synchronized void setHandler(Handler handler) {
		mHandler = handler;
	}

	synchronized void onAirKissResult(int result) {
		if (mHandler != null) {
			mHandler.obtainMessage(MSG_AIRKISS_RESULT, result, 0).sendToTarget();
		}
	}
}
