/*
 * Plays the receiving device over loopback. Tests either read datagram lengths on port 7001
 * through receiveLength and countUntilSilence, or call startAnswering, which starts a thread that
 * looks for the password and SSID bytes in those lengths and sends back the byte that sits between
 * them. Both ways read the same socket, so a test must not call receiveLength while the answering
 * thread runs.
 */
package com.example.airkissdemo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays an AirKiss device on 127.0.0.1:7001: it reads the lengths of the datagrams and answers
 * the random byte of each payload it reads to 127.0.0.1:10000.
 */
class AirKissDevice {

	/**
	 * This is the receive timeout, and close also waits this long for the sender to fall quiet.
	 */
	static final int SILENCE_MS = 500;

	private final DatagramSocket mSocket;
	private Thread mAnswerThread;
	private volatile boolean mDone = false;

	AirKissDevice() throws IOException {
		// Binding fails while another instance still holds the port, so every instance must be
		// closed.
		mSocket = new DatagramSocket(7001, InetAddress.getByName("127.0.0.1"));
		mSocket.setSoTimeout(SILENCE_MS);
	}

	/** The length of the next datagram; SocketTimeoutException after SILENCE_MS without one. */
	int receiveLength() throws IOException {
		// Only the length is used; a datagram longer than 512 bytes would read as 512.
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		mSocket.receive(packet);
		return packet.getLength();
	}

	/** Counts the datagrams until SILENCE_MS pass without one, or until limit is reached. */
	int countUntilSilence(int limit) throws IOException {
		int count = 0;
		try {
			// Reaching limit returns at once, without waiting; a result below limit means a gap of
			// SILENCE_MS was seen.
			while (count < limit) {
				receiveLength();
				count++;
			}
		} catch (SocketTimeoutException e) {
			// silence
		}
		return count;
	}

	/** Answers, on a thread of its own, every payload of pwd, a random byte and ssid that it reads. */
	void startAnswering(String ssid, String pwd) {
		final byte[] pwdBytes = pwd.getBytes(StandardCharsets.UTF_8);
		final byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
		mAnswerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<Integer> window = new ArrayList<Integer>();
				try (DatagramSocket answer = new DatagramSocket()) {
					while (true) {
						int len;
						try {
							len = receiveLength();
						} catch (SocketTimeoutException e) {
							// mDone is read only after a timeout, so the thread ends only after
							// SILENCE_MS without a datagram.
							if (mDone) {
								return;
							}
							continue;
						}
						// Lengths from 0x100 up carry a payload byte in their low byte (0x131 is
						// '1'). Smaller lengths, such as sequence CRCs and indexes, are skipped,
						// so the window sees payload bytes back to back.
						if (len < 0x100) {
							continue;
						}
						window.add(len & 0xff);
						// The window keeps the last pwd+1+ssid bytes. With pwd "1234" and ssid
						// "AB" that is 7 bytes, with the random byte at index 4.
						if (window.size() > pwdBytes.length + 1 + ssidBytes.length) {
							window.remove(0);
						}
						if (isPayload(window, pwdBytes, ssidBytes)) {
							byte[] random = {(byte) (int) window.get(pwdBytes.length)};
							// This answer is sent again every time the whole payload passes.
							answer.send(new DatagramPacket(random, 1, InetAddress.getByName("127.0.0.1"), 10000));
						}
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		mAnswerThread.start();
	}

	private static boolean isPayload(List<Integer> window, byte[] pwd, byte[] ssid) {
		if (window.size() != pwd.length + 1 + ssid.length) {
			return false;
		}
		for (int i = 0; i < pwd.length; i++) {
			// An Integer compared with an int is unboxed, so this compares values, not references.
			if (window.get(i) != (pwd[i] & 0xff)) {
				return false;
			}
		}
		for (int i = 0; i < ssid.length; i++) {
			if (window.get(pwd.length + 1 + i) != (ssid[i] & 0xff)) {
				return false;
			}
		}
		return true;
	}

	/** Waits until the sender has been silent for SILENCE_MS, then frees the port. */
	void close() throws Exception {
		// mDone is set before join, so the answering thread returns at its next timeout.
		mDone = true;
		if (mAnswerThread != null) {
			mAnswerThread.join();
		} else {
			// Without an answering thread, this drains datagrams until SILENCE_MS pass with none.
			countUntilSilence(Integer.MAX_VALUE);
		}
		mSocket.close();
	}
}
