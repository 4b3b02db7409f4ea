/*
 * Stand-in for the native exdevice library, which can't be had here. A run broadcasts the SSID
 * and password with the app's own encoder, AirKissProtocol, one process after another, while a
 * UDP socket on port 10000 waits for the device to answer with the run's random byte. The run
 * reports 0 to C2JavaExDevice's handler on that answer, and a non-zero result when a send fails
 * or the timeout passes. The AES key and the data interval are taken and not applied: the encoder
 * paces its own packets.
 */
package com.tencent.mm.plugin.exdevice.jni;

import android.util.Log;

import com.example.airkissdemo.protocol.AirKissProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class Java2CExDevice {

	private static final String TAG = "AirKissDemo.Java2CExDevice";

	private static final int ANSWER_PORT = 10000;

	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_FAILED = -1;
	private static final int RESULT_TIMEOUT = -2;

	private static AirKissRun mCurrentRun;

	public static synchronized void startAirKissWithInter(String pwd, String ssid, byte[] aesKey, int timeout, int processInterval, int dataInterval) {
		Log.i(TAG, "startAirKissWithInter: timeout=" + timeout + ", processInterval=" + processInterval);
		mCurrentRun = new AirKissRun(new AirKissProtocol(ssid, pwd), pwd.getBytes(StandardCharsets.UTF_8).length, timeout, processInterval);
		mCurrentRun.start();
	}

	/**
	 * Ends the current run, which then reports nothing.
	 */
	public static synchronized void stopAirKiss() {
		if (mCurrentRun != null) {
			mCurrentRun.end(RESULT_FAILED, false);
			mCurrentRun = null;
		}
	}

	private static class AirKissRun {
		private final AirKissProtocol mAirKiss;
		private final byte mRandomByte;
		private final long mDeadline;
		private final int mProcessInterval;
		private DatagramSocket mAnswerSocket;
		private boolean mEnded = false;

		AirKissRun(AirKissProtocol airKiss, int randomIndex, int timeout, int processInterval) {
			mAirKiss = airKiss;
			mRandomByte = airKiss.getOriData()[randomIndex];
			mDeadline = System.currentTimeMillis() + timeout;
			mProcessInterval = processInterval;
		}

		void start() {
			try {
				mAnswerSocket = new DatagramSocket(ANSWER_PORT);
			} catch (SocketException e) {
				Log.e(TAG, "bind answer port error");
				end(RESULT_FAILED, true);
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					waitForAnswer();
				}
			}).start();
			new Thread(new Runnable() {
				@Override
				public void run() {
					broadcast();
				}
			}).start();
		}

		synchronized boolean isEnded() {
			return mEnded;
		}

		/**
		 * Only the first end counts: it closes the answer socket and, when asked, reports.
		 */
		synchronized void end(int result, boolean report) {
			if (mEnded) {
				return;
			}
			mEnded = true;
			if (mAnswerSocket != null) {
				mAnswerSocket.close();
			}
			if (report) {
				C2JavaExDevice.getInstance().onAirKissResult(result);
			}
		}

		private void waitForAnswer() {
			byte[] buffer = new byte[1];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				while (true) {
					long left = mDeadline - System.currentTimeMillis();
					if (left <= 0) {
						end(RESULT_TIMEOUT, true);
						return;
					}
					// left is above 0 here: a socket timeout of 0 would wait forever.
					mAnswerSocket.setSoTimeout((int) left);
					mAnswerSocket.receive(packet);
					if (packet.getLength() > 0 && buffer[0] == mRandomByte) {
						end(RESULT_SUCCESS, true);
						return;
					}
				}
			} catch (SocketTimeoutException e) {
				end(RESULT_TIMEOUT, true);
			} catch (IOException e) {
				// The socket was closed: the run has ended already.
				Log.i(TAG, "answer socket closed");
			}
		}

		private void broadcast() {
			while (!isEnded()) {
				int ret = mAirKiss.startPrecursorBroadcast();
				if (ret == 0 && !isEnded()) {
					ret = mAirKiss.startDataBroadcast();
				}
				if (ret != 0) {
					end(ret, true);
					return;
				}
				try {
					Thread.sleep(mProcessInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
