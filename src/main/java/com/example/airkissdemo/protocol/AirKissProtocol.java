/*
 * Encodes an SSID and password as a series of integers and broadcasts each one as the length of a
 * zero-filled UDP datagram, so the information travels in packet sizes rather than in packet
 * contents. The constructor builds every field at once: password bytes, a random byte and SSID
 * bytes form the original data, from which come the payload, the magic code (length and SSID CRC),
 * the prefix code (password length and CRC) and the sequence data. startPrecursorBroadcast sends
 * lead-in lengths and the magic code, and startDataBroadcast sends the prefix code and sequences,
 * both through the shared UDPClientSingleton.
 */
package com.example.airkissdemo.protocol;

import android.util.Log;

import com.example.airkissdemo.Util.Util;
import com.example.airkissdemo.network.UDPClientSingleton;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.concurrent.Semaphore;

public class AirKissProtocol {
    private final static String TAG = "AirKissDemo.AirKissProtocol";

    /**
     * Defaults to the limited broadcast address; the airkiss.target system property, read once at
     * class load, overrides it.
     */
    private final static String TARGET_ADDR = System.getProperty("airkiss.target", "255.255.255.255");
    private final static int TARGET_PORT = 7001;
    private static final long INTERVAL_OF_PACKET_GUIDE_CODE = 10;
    private static final long INTERVAL_OF_PACKET_DATA = 5;
    private static final int NUMBERS_OF_PRECURSOR = 20;
    private static final int NUMBERS_OF_MAGICCODE = 20;

    private static final int SEND_PRECURSOR_DURATION_MS = 2000;

    /**
     * The flags below are derived from this once, at class initialisation, so with 9 bits
     * MAGIC_CODE_FLAG is 0, SEQUENCE_HEADER_FLAG is 0x80 and DATA_FLAG is 0x100.
     */
    private static int USE_BITS = 9;
    private static final int DATAS_IN_ONE_SEQUENCE = 4;

    /**
     * The top bits of each length tell the field kinds apart: magic and prefix values stay below
     * 0x80, sequence headers fall in 0x80..0xFF and data values in 0x100..0x1FF.
     */
    private static int MAGIC_CODE_FLAG = 0 << (USE_BITS - 2);
    private static int SEQUENCE_HEADER_FLAG = 1 << (USE_BITS - 2);
    private static int DATA_FLAG = 1 << (USE_BITS - 1);

    private byte[] mOriData;
    private byte[] mValidPayload;
    private int[] mMagicCodeField;
    private int[] mPrefixCodeField;
    private int[] mSequencesData;

    private byte randomByte() {
        // 0x7f minus 0..255 spans -128..127, so any byte value can come out.
        return (byte)(0x7f - new Random().nextInt(256));
    }

    private byte[] buildOriginalData(String ssid, String pwd) {
        byte random = randomByte();
        byte[] oriData = null;
        try {
            byte[] pwdBytes = pwd.getBytes("UTF8");
            byte[] ssidBytes = ssid.getBytes("UTF8");
            // The layout is password bytes, one random byte, then SSID bytes; for "ab" and "xyz"
            // that gives 6 bytes with the random byte at index 2.
            oriData = new byte[pwdBytes.length+ssidBytes.length+1];
            System.arraycopy(pwdBytes, 0, oriData, 0, pwdBytes.length);
            oriData[pwdBytes.length] = random;
            System.arraycopy(ssidBytes, 0, oriData, pwdBytes.length + 1, ssidBytes.length);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "dataStr.getBytes error");
            e.printStackTrace();
        }
        return oriData;
    }

    private byte[] buildValidPayload(byte[] oriData) {
        // Repacks the bits into chunks of USE_BITS - 1 bits; with USE_BITS at 9 each chunk is one
        // byte, so pre_shift_cnt is i, next_shift_cnt is 0 and the result is a byte-for-byte copy
        // of oriData.
        int desDataLen = (int) Math.ceil((oriData.length << 3) / (USE_BITS - 1.0));
        byte[] reData = new byte[desDataLen];
        int pre_shift_cnt = 0, next_shift_cnt = 0;
        for (int i = 0; i < desDataLen; i++) {
            pre_shift_cnt = ((USE_BITS - 1) * i) / 8;
            next_shift_cnt = ((USE_BITS - 1) * i) % 8;
            // The second term pulls leading bits from the next byte and is skipped for the last
            // chunk, so oriData is never read past its end.
            reData[i] = (byte) ((((0xff & (oriData[pre_shift_cnt] << next_shift_cnt)) >> (8 - USE_BITS + 1)) & 0xff)
                            | ((i + 1 == desDataLen) ? 0 : (0xff & oriData[pre_shift_cnt + 1]) >> 8 - next_shift_cnt >> (8 - USE_BITS + 1)));
        }
        return reData;
    }

    private int[] getMagicCodeField(String ssid, int oriDataLen) {
        byte crc8 = 0;
        int magicCodeLen = 4;
        int[] magicCode = new int[magicCodeLen];
        try {
            byte[] ssidBytes = ssid.getBytes("UTF8");
            crc8 = Util.crc8_bytes(ssidBytes, ssidBytes.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the low byte of the length is carried, and lengths under 16 get 0x80 added; a
        // length of 10 becomes 0x8A and is sent as nibbles 8 and 0xA.
        oriDataLen = (oriDataLen < 16) ? oriDataLen + 0x80 : oriDataLen;
        // Each value holds one nibble in bits 0-3 and its position 0..3 in bits 4-6, keeping it at
        // or below 0x7F; for length 10 the first two values are 0x08 and 0x1A.
        magicCode[0] = ((oriDataLen >> 4) & 0xf) | MAGIC_CODE_FLAG | (0x00 << 4);
        magicCode[1] = (oriDataLen & 0xf) | MAGIC_CODE_FLAG | (0x01 << 4);
        magicCode[2] = ((crc8 >> 4) & 0xf) | MAGIC_CODE_FLAG | (0x02 << 4);
        magicCode[3] = (crc8 & 0xf) | MAGIC_CODE_FLAG | (0x03 << 4);
        return magicCode;
    }

    private int[] getPrefixCodeField(int passwordLen) {
        int len = 4;
        // The CRC covers only the low byte of the password length, and positions 4..7 keep these
        // values apart from the magic code's 0..3.
        byte[] data = {(byte)(passwordLen & 0xff)};
        int[] prefixCode = new int[len];
        byte crc8 = Util.crc8_bytes(data, data.length);
        prefixCode[0] = ((passwordLen >> 4) & 0xf) | MAGIC_CODE_FLAG | (0x04 << 4);
        prefixCode[1] = (passwordLen & 0xf) | MAGIC_CODE_FLAG | (0x05 << 4);
        prefixCode[2] = ((crc8 >> 4) & 0xf) | MAGIC_CODE_FLAG | (0x06 << 4);
        prefixCode[3] = (crc8 & 0xf) | MAGIC_CODE_FLAG | (0x07 << 4);
        return prefixCode;
    }

    private int[] getSequenceField(byte sequence_number, byte[] data, int data_offset, int len) {
        byte[] input = new byte[len + 1];
        input[0] = sequence_number;
        System.arraycopy(data, data_offset, input, 1, len);
        byte crc8 = Util.crc8_bytes(input, input.length);
        int[] seq_field = new int[len + 2];
        // 0xff >> 1 is 0x7f, so only the low seven bits of the CRC and the sequence number survive
        // before the header flag is set.
        seq_field[0] = (0xff >> (8 - (USE_BITS - 2)) & crc8) | SEQUENCE_HEADER_FLAG;
        seq_field[1] = (0xff >> (8 - (USE_BITS - 2)) & sequence_number) | SEQUENCE_HEADER_FLAG;

        for (int i = 0; i < len; i++) {
            // Each byte is masked to 0..255 and tagged with DATA_FLAG, giving lengths
            // 0x100..0x1FF.
            seq_field[i + 2] = (data[data_offset + i] & 0xff) | DATA_FLAG;
        }
        return seq_field;
    }

    private int[] getSequencesData(byte[] payload) {
        int data_len_per_seq = DATAS_IN_ONE_SEQUENCE;
        // Each sequence holds four payload bytes, with a shorter last one; a 10-byte payload gives
        // sequences of 4, 4 and 2 bytes and 10 + 2*3 = 16 values.
        int seq_num = (int) Math.ceil((1.0 * payload.length) / data_len_per_seq);
        int[] sequencesData = new int[payload.length + (seq_num << 1)];

        // This yields 4 rather than 0 when the payload divides evenly; an empty payload gives zero
        // sequences and an empty array.
        int data_len_last_seq = ((payload.length - 1) % data_len_per_seq) + 1;
        int pay_load_offset = 0;
        for (int i = 0; i < seq_num; i++) {
            if (i == seq_num - 1) {
                data_len_per_seq = data_len_last_seq;
            }
            int[] sequence = getSequenceField((byte) i, payload, pay_load_offset, data_len_per_seq);
            // Each earlier sequence added two header values, so sequence i starts at 2*i plus the
            // payload bytes already placed: 0, 6 and 12 in the 10-byte example.
            System.arraycopy(sequence, 0, sequencesData, ((i << 1) + pay_load_offset), sequence.length);
            pay_load_offset += data_len_per_seq;
        }

        return sequencesData;
    }

    public AirKissProtocol(String ssid, String pwd) {
        // The order matters: the payload and magic code read mOriData, and the sequences read
        // mValidPayload.
        mOriData = buildOriginalData(ssid, pwd);
        mValidPayload = buildValidPayload(mOriData);
        mMagicCodeField = getMagicCodeField(ssid, mOriData.length);
        // This UTF-8 length is also the index of the random byte in mOriData.
        mPrefixCodeField = getPrefixCodeField(pwd.getBytes(Charset.forName("UTF8")).length);

        mSequencesData = getSequencesData(mValidPayload);
    }

    /**
     * These getters return the internal arrays rather than copies, so a caller's changes alter
     * what the broadcasts send.
     */
    public byte[] getOriData() {
        return mOriData;
    }

    public int[] getMagicCode() {
        return mMagicCodeField;
    }

    public int[] getPrefixCode() {
        return mPrefixCodeField;
    }

    public int[] getSequencesData() {
        return mSequencesData;
    }

    public int startPrecursorBroadcast() {
        int result = 0;

        final byte[] precursor = {1,2,3,4};
        // The 256-byte buffer covers lengths 1..4 and every magic code value.
        final byte[] data = new byte[1 << (USE_BITS - 1)];
        final Semaphore sem = new Semaphore(0);
        // The thread releases the semaphore when it is done and the caller blocks in acquire, so
        // the magic code starts only after the precursor.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                long startTime = System.currentTimeMillis();
                long curTime;
                do {
                    for (i = 0; i < 4; i++) {
                        // Results are ignored here, so a failed send does not stop the precursor;
                        // each send sleeps 10 ms, making a round about 40 ms.
                        UDPClientSingleton.instance().sendData(data, precursor[i], TARGET_ADDR, TARGET_PORT, INTERVAL_OF_PACKET_GUIDE_CODE);
                    }
                    curTime = System.currentTimeMillis();
                }while (curTime-startTime < SEND_PRECURSOR_DURATION_MS);
                sem.release();
            }
        });

        Log.d(TAG, "start precursor time:"+System.currentTimeMillis());
        thread.start();

        try {
            // If the caller is interrupted while waiting, it goes on to the magic code while the
            // thread may still be sending.
            sem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "stop precursor time:"+System.currentTimeMillis());
        // The four magic values are repeated 20 times, giving 80 packets spaced 5 ms apart; the
        // first -1 aborts the loop and is returned.
        for (int i = 0; i < NUMBERS_OF_MAGICCODE; i++) {
            for (int j = 0; j < mMagicCodeField.length; j++) {
                result = UDPClientSingleton.instance().sendData(data, mMagicCodeField[j], TARGET_ADDR, TARGET_PORT, INTERVAL_OF_PACKET_DATA);
                if(result != 0) {
                    return result;
                }
            }
        }
        return result;
    }

    public int startDataBroadcast() {
        int result = 0;

        // The 512-byte buffer covers the largest data length, 0x1FF.
        final byte[] data = new byte[1 << (USE_BITS)];
        for(int i = 0; i < mPrefixCodeField.length; i++) {
            result = UDPClientSingleton.instance().sendData(data, mPrefixCodeField[i], TARGET_ADDR, TARGET_PORT, INTERVAL_OF_PACKET_DATA);
            if (result != 0) {
                return result;
            }
        }

        // The loop sends every header and data value in order; any -1 stops the broadcast and is
        // returned, and otherwise the method returns 0.
        for(int j = 0; j < mSequencesData.length; j++) {
            result = UDPClientSingleton.instance().sendData(data, mSequencesData[j], TARGET_ADDR, TARGET_PORT, INTERVAL_OF_PACKET_DATA);
            if (result != 0) {
                return result;
            }
        }
        return result;
    }
}
