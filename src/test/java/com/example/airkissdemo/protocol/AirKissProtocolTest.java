/*
 * Checks the fields that AirKissProtocol derives from an SSID and a password. The data is the
 * password, one random byte, then the SSID. Each value is split into nibbles under flag bits: the
 * magic code holds the data length and the SSID CRC, and the prefix code holds the password length
 * and its CRC. Sequences hold a CRC, an index with 0x80 and data bytes with 0x100. Text is encoded
 * as UTF-8, and the table-driven CRC8 must match the bitwise Util.crc8_bytes.
 */
package com.example.airkissdemo.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.example.airkissdemo.Util.CRC8;
import com.example.airkissdemo.Util.Util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirKissProtocolTest {

	@Test
	public void fieldsCarryLengthsCrcsAndPayloadUnderTheirFlags() {
		AirKissProtocol airKiss = new AirKissProtocol("AB", "1234");
		// The random byte comes from the object itself, so the expected values are built around
		// it.
		byte random = airKiss.getOriData()[4];
		assertArrayEquals(new byte[] {'1', '2', '3', '4', random, 'A', 'B'}, airKiss.getOriData());
		// Data length 7 is under 16, so it goes as 0x87; the CRC-8 of "AB" is 0xA5.
		assertArrayEquals(new int[] {0x08, 0x17, 0x2A, 0x35}, airKiss.getMagicCode());
		// Password length 4; the CRC-8 of 0x04 is 0x61.
		assertArrayEquals(new int[] {0x40, 0x54, 0x66, 0x71}, airKiss.getPrefixCode());
		// Sequence 0: CRC-8 of 00 31 32 33 34 is 0xF1; sequence 1 holds the last 3 bytes.
		int crc1 = CRC8.compute(new byte[] {1, random, 'A', 'B'}) & 0x7f | 0x80;
		assertArrayEquals(new int[] {0xF1, 0x80, 0x131, 0x132, 0x133, 0x134,
				crc1, 0x81, 0x100 | (random & 0xff), 0x141, 0x142}, airKiss.getSequencesData());
	}

	@Test
	public void nonAsciiTextGoesAsItsUtf8Bytes() {
		byte[] ssid = "Café".getBytes(StandardCharsets.UTF_8);
		byte[] pwd = "密码".getBytes(StandardCharsets.UTF_8);
		AirKissProtocol airKiss = new AirKissProtocol("Café", "密码");
		byte[] oriData = airKiss.getOriData();
		// "密码" is 6 bytes and "Café" is 5, so 6 + 1 + 5 = 12.
		assertEquals(12, oriData.length);
		assertArrayEquals(pwd, Arrays.copyOf(oriData, 6));
		assertArrayEquals(ssid, Arrays.copyOfRange(oriData, 7, 12));
		int crc = CRC8.compute(ssid);
		// 12 is below 16, so it goes as 0x8C, giving 0x08 and 0x1C.
		assertArrayEquals(new int[] {0x08, 0x1C, 0x20 | crc >> 4, 0x30 | crc & 0xf}, airKiss.getMagicCode());
		assertArrayEquals(new int[] {0x40, 0x56}, Arrays.copyOf(airKiss.getPrefixCode(), 2));
	}

	@Test
	public void dataLengthOf16GoesAsItIs() {
		int[] magic = new AirKissProtocol("ABCDEFGHIJ", "12345").getMagicCode();
		// 5 + 1 + 10 = 16 gets no 0x80, so the length goes as 0x10, giving 0x01 and 0x10.
		assertArrayEquals(new int[] {0x01, 0x10}, Arrays.copyOf(magic, 2));
	}

	@Test
	public void crc8TableGivesTheBitwiseCrc() {
		byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
		assertEquals(0xA1, CRC8.compute(check));
		assertEquals((byte) 0xA1, Util.crc8_bytes(check, check.length));
		// Every first byte is tried with a fixed second byte, so each entry of the table is
		// checked against the bitwise result.
		for (int i = 0; i < 256; i++) {
			byte[] data = {(byte) i, (byte) 0x9C};
			assertEquals(Util.crc8_bytes(data, data.length) & 0xff, CRC8.compute(data));
		}
	}
}
