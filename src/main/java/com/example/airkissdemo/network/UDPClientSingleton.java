/*
 * Keeps one lazily created, process-wide UDP sender whose socket lives until finalize, and paces
 * traffic by sleeping after each successful send. sendData returns -1 for null or empty input and
 * for send failures. It returns 0 both on success and when the host name cannot be resolved, so
 * callers that stop on a nonzero result stop only on the first two cases.
 */
package com.example.airkissdemo.network;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPClientSingleton {
    private static final String TAG = "AirKissDemo.UDPClientSingleton";

    private DatagramSocket mClientSocket;

    private static UDPClientSingleton mUdpClientSingleton = null;
    /**
     * Creates the instance on the first call; later calls return the same object and socket.
     */
    public static UDPClientSingleton instance() {
        if(mUdpClientSingleton == null) {
            mUdpClientSingleton = new UDPClientSingleton();
        }
        return  mUdpClientSingleton;
    }

    private UDPClientSingleton() {
        try {
            mClientSocket = new DatagramSocket();
        } catch (SocketException e) {
            Log.e(TAG, "new DatagramSocket error");
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        mClientSocket.close();
        super.finalize();
    }

    public int sendData(byte[] data, int len, String target_addr, int port, long aTimeDelay) {
        InetAddress addr;

        if (data == null || len <= 0) {
            Log.e(TAG, "sendData input error");
            return -1;
        }

        try {
            addr = InetAddress.getByName(target_addr);
            DatagramPacket sendPacket = new DatagramPacket(data, len, addr, port);
            mClientSocket.send(sendPacket);
            try {
                Log.v(TAG, "udp send");
                // The delay runs after the send and in the caller's thread, so a loop of calls is
                // spaced aTimeDelay ms apart; an interrupt cuts the wait short but still counts as
                // success.
                Thread.sleep(aTimeDelay);
            } catch (InterruptedException e) {
                Log.e(TAG, "Thread sleep failed " +e.getMessage());
                e.printStackTrace();
            }
        } catch (UnknownHostException e) {
            Log.e(TAG, "InetAddress.getByName error");
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "DatagramSocket.send error");
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
}
