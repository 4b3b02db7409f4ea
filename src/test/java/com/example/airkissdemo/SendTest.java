package com.example.airkissdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Send, its result, the loop test and Stop, through MainActivity and the exdevice stand-in, with
 * the test playing the device.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

	private AirKissDevice mDevice;
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// Binds port 7001 first, so no broadcast from this test is missed.
		mDevice = new AirKissDevice();
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID("HomeAP");
		WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setConnectionInfo(wifiInfo);
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// Unchecking Send before close lets the broadcast stop, so close can see silence and
		// return.
		mActivity.mSendButton.setChecked(false);
		mDevice.close();
	}

	private void waitForToasts(int count) throws InterruptedException {
		// Gives the run up to 30 seconds to produce the toasts.
		long deadline = System.currentTimeMillis() + 30000;
		while (ShadowToast.shownToastCount() < count && System.currentTimeMillis() < deadline) {
			long before = System.currentTimeMillis();
			// Runs only 50 ms of delayed main-thread work per step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// An idle step that takes 3 seconds or more means work on the main thread blocked.
			assertTrue("the main thread was held", System.currentTimeMillis() - before < 3000);
			// The sleep lets the broadcast and answer threads run between steps.
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The final idle and the exact count make an extra toast fail the test.
		assertEquals(count, ShadowToast.shownToastCount());
	}

	private String lastLogLine() {
		return mActivity.mArrayAdapter.getItem(mActivity.mArrayAdapter.getCount() - 1);
	}

	@Test
	public void sendReachesTheDeviceAndEndsInBingo() throws Exception {
		mActivity.mPasswrd.setText("12345678");
		// The device waits for the SSID from setUp and the same password that the activity sends.
		mDevice.startAnswering("HomeAP", "12345678");

		mActivity.mSendButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("startAirKiss: ssid=HomeAP, pwd=12345678", mActivity.mArrayAdapter.getItem(0));
		assertEquals("0", mActivity.mProcessInt.getText().toString());
		// These are the interval values the fields show once the run has started.
		assertEquals("5", mActivity.mDataInt.getText().toString());

		waitForToasts(1);
		assertEquals("Bingo", ShadowToast.getTextOfLatestToast());
		assertFalse(mActivity.mSendButton.isChecked());
		// A successful run is counted once in the stop line.
		assertTrue(lastLogLine().startsWith("stopAirKiss: SuccessRound: 1, FailedRound: 0. "));
	}

	@Test
	public void invalidAesKeyStartsNothingAndIntervalsAreClamped() throws Exception {
		mActivity.mAESKey.setText("12345");
		// 9000 is above the top of the allowed range and becomes 5000, while 1 is below the bottom
		// and becomes 5.
		mActivity.mProcessInt.setText("9000");
		mActivity.mDataInt.setText("1");

		mActivity.mSendButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("invalid aes key", ShadowToast.getTextOfLatestToast());
		assertEquals("5000", mActivity.mProcessInt.getText().toString());
		assertEquals("5", mActivity.mDataInt.getText().toString());
		// A rejected key leaves no log line.
		assertEquals(0, mActivity.mArrayAdapter.getCount());
		// Zero means no datagram arrived within SILENCE_MS, so no broadcast was started.
		assertEquals(0, mDevice.countUntilSilence(1));
	}

	@Test
	public void stopLineCountsTheResultsAndTheirTimes() throws Exception {
		Field field = MainActivity.class.getDeclaredField("mHandler");
		field.setAccessible(true);
		// mHandler is private, so it is read through reflection to inject results directly.
		Handler handler = (Handler) field.get(mActivity);
		long[] startsAgo = {6750, 2050, 0};
		// Each message has what 1 and arg1 as the result: 0 is a success and -1 a failure. Setting
		// mStartCount first makes each elapsed time equal to startsAgo, so 6750 ms shows as 6.7s.
		int[] results = {0, 0, -1};
		for (int i = 0; i < results.length; i++) {
			mActivity.mStartCount = System.currentTimeMillis() - startsAgo[i];
			handler.obtainMessage(1, results[i], 0).sendToTarget();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The last result, -1, is a failure and shows this toast.
		assertEquals("suck", ShadowToast.getTextOfLatestToast());

		mActivity.mSendButton.performClick();
		// The first click checks Send and the second unchecks it, which writes the stop line with
		// the counted results.
		mActivity.mSendButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Only the successes are listed, in arrival order, and they make up the minimum, maximum
		// and average.
		assertEquals("stopAirKiss: SuccessRound: 2, FailedRound: 1. Min: 2.0s, Max: 6.7s, Aver: 4.3s. AllRound:6.7; 2.0; ", lastLogLine());
	}

	@Test
	public void loopTestKeepsSendCheckedAndStartsANewRun() throws Exception {
		mActivity.mPasswrd.setText("12345678");
		// With the loop test on, a Bingo starts a new run instead of unchecking Send.
		mActivity.mRecycleTestBox.setChecked(true);
		mDevice.startAnswering("HomeAP", "12345678");

		mActivity.mSendButton.performClick();

		// The second Bingo comes from the run that the loop test started after the first.
		waitForToasts(2);
		assertEquals("Bingo", ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.mSendButton.isChecked());
	}
}
