package com.example.airkissdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.airkissdemo.logic.OnAirKissTaskEndCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's own AirKiss engine, as an in-app caller uses MainActivity's mAirKissManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AirKissManagerTest {

	private static int[] hexValues(String line) {
		String[] words = line.split(" ");
		int[] values = new int[words.length];
		for (int i = 0; i < words.length; i++) {
			values[i] = Integer.parseInt(words[i], 16);
		}
		return values;
	}

	@Test
	public void startAirKissLogsTheFieldsAndBroadcastsThemUntilStopped() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AirKissDevice device = new AirKissDevice();
		try {
			activity.mAirKissManager.startAirKiss("AB", "1234");
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(8, activity.mArrayAdapter.getCount());
			assertEquals("original data:", activity.mArrayAdapter.getItem(0));
			assertTrue(activity.mArrayAdapter.getItem(1).matches("31 32 33 34 [0-9A-F]{2} 41 42"));
			assertEquals("magic code field:", activity.mArrayAdapter.getItem(2));
			int[] magic = hexValues(activity.mArrayAdapter.getItem(3));
			assertEquals("prefix code field:", activity.mArrayAdapter.getItem(4));
			assertEquals("sequences field:", activity.mArrayAdapter.getItem(6));
			int[] pass = hexValues(activity.mArrayAdapter.getItem(5) + " " + activity.mArrayAdapter.getItem(7));

			int precursors = 0;
			int len = device.receiveLength();
			while (len <= 4) {
				assertEquals(precursors % 4 + 1, len);
				precursors++;
				len = device.receiveLength();
			}
			assertTrue(precursors >= 4);
			for (int i = 0; i < 20 * magic.length; i++) {
				assertEquals(magic[i % magic.length], len);
				len = device.receiveLength();
			}
			// The prefix code and the sequences again and again.
			for (int i = 0; i < 2 * pass.length; i++) {
				assertEquals(pass[i % pass.length], len);
				len = device.receiveLength();
			}

			activity.mAirKissManager.stopAirKiss();
			assertTrue(device.countUntilSilence(2 * pass.length) < 2 * pass.length);
		} finally {
			device.close();
		}
	}

	@Test
	public void failedSendLogsTheErrorAndUnchecksSend() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
		MainActivity activity = controller.get();
		// Checked before onResume sets the Send listener, so nothing starts.
		activity.mSendButton.setChecked(true);
		controller.resume();

		new OnAirKissTaskEndCallback(activity.mAirKissManager).onTaskEnd(OnAirKissTaskEndCallback.ERR_NETWORK, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("DatagramSocket.send error!", activity.mArrayAdapter.getItem(0));
		assertFalse(activity.mSendButton.isChecked());
		assertTrue(activity.mArrayAdapter.getItem(1).startsWith("stopAirKiss: SuccessRound: 0, FailedRound: 0. "));
	}
}
