/*
 * Computes an 8-bit Dallas/Maxim CRC bit by bit, without a lookup table, and formats int or byte
 * arrays as space-separated upper-case hex for logging.
 */
package com.example.airkissdemo.Util;

import java.util.Locale;

public class Util {
	/**
	 * Runs eight shift steps; when the low bit of crc XOR input is 1, it applies 0x18, shifts,
	 * then sets the top bit. Otherwise it only shifts.
	 */
	private static byte crc8_byte(byte in) {
		short crc = 0;
		short extact = (short) (in & 0xff);

		// Dallas/Maxim impl
		for (int j = 0; j < 8; j++) {
			if (((crc ^ extact) & 1) != 0) {
				crc ^= 0x18; //0001 1000 
				crc >>= 1;
				crc |= 0x80; //1000 0000
			} else {
				crc >>= 1;
			}
			extact >>= 1;
		}

		return (byte) (crc & 0xff);
	}

	/**
	 *  校验(crc8校验算法)
	 * @param bdata 待校验数据
	 * @param len   待校验数据长度(Byte)
	 */
	public static byte crc8_bytes(byte[] bdata, int len) {
		// Seed is 0 and each step feeds the data byte XOR the running CRC into crc8_byte, so len 0
		// returns 0. A len above bdata.length throws.
		byte crc = 0;
		for (int i = 0; i < len; i++) {
			crc = crc8_byte((byte) (bdata[i] ^ crc));
		}
		return crc;
	}

	/**
	 * A null or empty array gives null, and length is capped at the array size. Each value is
	 * zero-padded to 4 hex digits, so {0x1A, 0x3} gives "001A 0003".
	 */
	public static String shortArray2HexString(int[] data, int length) {

		if (data == null || data.length == 0) {
			return null;
		}

		int printLen = length;

		if (data.length < length) {
			printLen = data.length;
		}

		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < printLen; i++) {
			String str = Integer.toHexString(data[i]);
			
			int len = 4 - str.length();
			
			for(int j = 0; j < len; j++) {
				strBuilder.append("0");				
			}
			
			strBuilder.append(str);

			// add whitespace
			if (i != printLen - 1) {
				strBuilder.append(" ");
			}
		}

		return strBuilder.toString().toUpperCase(Locale.US);
	}

	public static String byteArray2HexString(byte[] data, int length) {

		if (data == null || data.length == 0) {
			return null;
		}

		int printLen = length;

		if (data.length < length) {
			printLen = data.length;
		}

		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < printLen; i++) {
			// The mask keeps negative bytes at two digits: (byte)-1 becomes "ff", then "FF" after
			// upper-casing.
			String str = Integer.toHexString(data[i] & 0xff);

			int len = 2 - str.length();

			for(int j = 0; j < len; j++) {
				strBuilder.append("0");
			}
			
			strBuilder.append(str);

			// add whitespace
			if (i != printLen - 1) {
				strBuilder.append(" ");
			}
		}

		return strBuilder.toString().toUpperCase(Locale.US);
	}

}
