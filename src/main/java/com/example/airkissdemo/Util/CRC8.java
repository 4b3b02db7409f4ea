package com.example.airkissdemo.Util;

/**
 * Table-driven CRC-8 in the Dallas/Maxim style: one table lookup per byte replaces eight
 * shift-and-XOR steps.
 */
public class CRC8 {

	// lookup table for CRC computations
	static private byte[] dscrc_table = new byte[256];
	static {
		// precompute all possible CRCs for all possible byte values
		for (int i = 0; i < 256; ++i) {
			int CRC = 0;
			int acc = i;
			for (int j = 0; j < 8; ++j) {
				if (((acc ^ CRC) & 1) == 1) {
					// XOR with 0x18, then a right shift, then setting bit 7 is the same as
					// shifting right and XORing 0x8C, the reflected polynomial.
					CRC ^= 0x18; //    0001 1000
					CRC >>= 1;
					CRC |= 0x80; //    1000 0000
				} else
					CRC >>= 1;
				acc >>= 1;
			}
			// Entry i is the CRC of byte i from a zero start, so looking up (data ^ crc) advances
			// a running CRC by one byte.
			dscrc_table[i] = (byte)CRC;
		}
	}

	private CRC8() {

	}

	/**
	 * 
	 * @param data
	 *            one byte to compute
	 * @param seed
	 *            int crc seed value
	 * @return Dallas format CRC
	 */
	public static int compute(int data, int seed) {
		// The first mask keeps the index in 0..255 for negative or wide ints; the second turns the
		// signed table byte into 0..255.
		return (dscrc_table[((data ^ seed) & 0xff)] & 0xff);
	}

	/**
	 * 
	 * @param data
	 *            one byte to compute
	 * @return Dallas format CRC
	 */
	public static int compute(int data) {
		return (dscrc_table[((data) & 0xff)] & 0xff);
	}

	/**
	 * 
	 * @param dataToCrc
	 *            a set of bytes to compute
	 * @return Dallas format CRC
	 */
	public static int compute(byte[] dataToCrc) {
		return compute(dataToCrc, 0, dataToCrc.length);
	}

	/**
	 * 
	 * @param dataToCrc
	 *            a set of bytes to compute
	 * @param offset
	 *            starting place to begin compute
	 * @param count
	 *            number of bytes to include in the compute
	 * @return Dallas format CRC
	 */
	public static int compute(byte[] dataToCrc, int offset, int count) {
		return compute(dataToCrc, offset, count, 0);
	}

	/**
	 * 
	 * @param dataToCrc
	 *            a set of bytes to compute
	 * @param offset
	 *            starting place to begin compute
	 * @param count
	 *            number of bytes to include in the compute
	 * @param seed
	 *            int to compute as starting seed value
	 * @return Dallas format CRC
	 */
	public static int compute(byte[] dataToCrc, int offset, int count, int seed) {

		int CRC = seed;
		// offset+count must stay within the array. When count is 0, the result is seed & 0xff.
		for (int i = 0; i < count; ++i)
			CRC = dscrc_table[((dataToCrc[i + offset] ^ CRC) & 0xff)];
		return (CRC & 0xff);
	}

	/**
	 * 
	 * @param dataToCrc
	 *            a set of bytes to compute
	 * @param seed
	 *            int to compute as starting seed value
	 * @return Dallas format CRC
	 */
	public static int compute(byte[] dataToCrc, int seed) {
		return compute(dataToCrc, 0, dataToCrc.length, seed);
	}


}
