/*
 * Checks that UDPClient.sendData sends one datagram with the first len bytes and sends nothing for
 * null data or a len of 0. It reads them on a loopback socket with a short timeout.
 */
package com.example.airkissdemo.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UDPClientTest {

	@Test
	public void sendDataSendsOneDatagramOfLenBytesAndNothingForBadInput() throws Exception {
		// Port 0 takes any free port, read back on the next lines.
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// The timeout makes a missing datagram throw instead of blocking.
			receiver.setSoTimeout(500);
			int port = receiver.getLocalPort();

			new UDPClient().sendData(null, 3, "127.0.0.1", port);
			new UDPClient().sendData(new byte[8], 0, "127.0.0.1", port);
			// Of the five bytes, only the first 3 should go out.
			new UDPClient().sendData(new byte[] {1, 2, 3, 4, 5}, 3, "127.0.0.1", port);

			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			receiver.receive(packet);
			assertEquals(3, packet.getLength());
			assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(packet.getData(), 3));
			try {
				// A second receive must time out, so the two bad calls sent nothing.
				receiver.receive(packet);
				fail("a second datagram arrived");
			} catch (SocketTimeoutException expected) {
				// one datagram only
			}
		}
	}
}
