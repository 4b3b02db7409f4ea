/*
 * Drives AirKissManager the way MainActivity does. One test checks the logged protocol fields
 * against the datagram lengths that AirKissDevice reads, in order: precursors, magic code, then
 * prefix code and sequences over and over, and nothing once stopped. Another checks that a manager
 * dropped by its holder is collected and its dispatch thread ends. The last feeds a network
 * failure to the end callback and checks the log and the Send button.
 */
package com.example.airkissdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.airkissdemo.core.BaseTaskDispatchThread;
import com.example.airkissdemo.logic.AirKissManager;
import com.example.airkissdemo.logic.OnAirKissTaskEndCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

	/**
	 * Parses a logged line of space-separated hex, so "08 17" gives {8, 0x17}; an empty word would
	 * throw NumberFormatException.
	 */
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
			// Runs the log additions that were posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();

			// There are four label lines, each followed by its value line.
			assertEquals(8, activity.mArrayAdapter.getCount());
			assertEquals("original data:", activity.mArrayAdapter.getItem(0));
			// The password bytes, then the random byte as two uppercase hex digits, then the SSID
			// bytes.
			assertTrue(activity.mArrayAdapter.getItem(1).matches("31 32 33 34 [0-9A-F]{2} 41 42"));
			assertEquals("magic code field:", activity.mArrayAdapter.getItem(2));
			int[] magic = hexValues(activity.mArrayAdapter.getItem(3));
			assertEquals("prefix code field:", activity.mArrayAdapter.getItem(4));
			assertEquals("sequences field:", activity.mArrayAdapter.getItem(6));
			// The prefix and sequence lines are joined because the device sees them as one
			// repeating run.
			int[] pass = hexValues(activity.mArrayAdapter.getItem(5) + " " + activity.mArrayAdapter.getItem(7));

			int precursors = 0;
			int len = device.receiveLength();
			// Precursor lengths cycle 1, 2, 3, 4. The loop exits on the first length above 4,
			// which has to be the first magic value.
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
			// A count below the limit means the sender fell silent for SILENCE_MS soon after stop.
			assertTrue(device.countUntilSilence(2 * pass.length) < 2 * pass.length);
		} finally {
			// Frees port 7001 even when an assertion fails, so later tests can bind it.
			device.close();
		}
	}

	private static List<Thread> dispatchThreads() {
		List<Thread> threads = new ArrayList<Thread>();
		// Any thread with a BaseTaskDispatchThread frame anywhere in its stack counts as a
		// dispatch thread.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : entry.getValue()) {
				if (frame.getClassName().equals(BaseTaskDispatchThread.class.getName())) {
					threads.add(entry.getKey());
				}
			}
		}
		return threads;
	}

	@Test
	public void aDiscardedManagerIsReleasedWithItsDispatchThread() throws Exception {
		// Threads that already exist are removed below, so only the one this manager starts is
		// seen.
		List<Thread> before = dispatchThreads();
		AirKissManager held = new AirKissManager(null);
		WeakReference<AirKissManager> manager = new WeakReference<AirKissManager>(held);
		List<Thread> started = new ArrayList<Thread>();
		// Polls for up to about a second until the new dispatch thread shows up.
		for (int i = 0; i < 100 && started.isEmpty(); i++) {
			Thread.sleep(10);
			started = dispatchThreads();
			started.removeAll(before);
		}
		assertEquals(1, started.size());
		// After this line the manager is reachable only through the weak reference.
		held = null;

		for (int i = 0; i < 100 && manager.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(manager.get());
		// Gives finalization a chance to run, and the dispatch thread must then end within 5
		// seconds.
		System.runFinalization();
		started.get(0).join(5000);
		assertFalse(started.get(0).isAlive());
	}

	@Test
	public void failedSendLogsTheErrorAndUnchecksSend() {
		// The activity is not resumed yet, so the Send listener is not set.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
		MainActivity activity = controller.get();
		// Checked before onResume sets the Send listener, so nothing starts.
		activity.mSendButton.setChecked(true);
		controller.resume();

		// Reports a network failure with no data, as the engine would.
		new OnAirKissTaskEndCallback(activity.mAirKissManager).onTaskEnd(OnAirKissTaskEndCallback.ERR_NETWORK, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("DatagramSocket.send error!", activity.mArrayAdapter.getItem(0));
		assertFalse(activity.mSendButton.isChecked());
		// Unchecking Send also writes the stop line, with no rounds counted.
		assertTrue(activity.mArrayAdapter.getItem(1).startsWith("stopAirKiss: SuccessRound: 0, FailedRound: 0. "));
	}
}
