/*
 * Carries the SSID, password and their encoded protocol data, and runs one broadcast per dispatch:
 * the precursor phase until mHasBroadcastPrecursor is set, then the data phase.
 */
package com.example.airkissdemo.logic;

import com.example.airkissdemo.core.BaseTask;
import com.example.airkissdemo.protocol.AirKissProtocol;

public class AirKissTask extends BaseTask {
	
	public boolean mHasBroadcastPrecursor = false;
	
	public String mSsid;
	public String mPwd;	
	public AirKissProtocol mAirKiss;

	public AirKissTask(String ssid, String pwd) {
		mSsid = ssid;
		mPwd = pwd;
		mAirKiss = new AirKissProtocol(mSsid, mPwd);
	}

	public int taskImpl() {
		int ret = 0;

		if (mHasBroadcastPrecursor) {
			ret = mAirKiss.startDataBroadcast();
		} else {
			ret = mAirKiss.startPrecursorBroadcast();
		}

		return ret;
	}

}
