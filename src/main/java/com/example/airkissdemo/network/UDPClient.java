/*
 * Sends single UDP datagrams from one socket that each instance opens in its constructor and
 * closes only when finalize runs. sendData resolves the target host on every call and returns
 * nothing, so bad input, resolution failures and send errors show up only in the log.
 */
package com.example.airkissdemo.network;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Wraps one datagram socket per instance; it stays open for every send until finalize closes it.
 */
public class UDPClient {
    private static final String TAG = "AirKissDemo.UDPClient";
    private DatagramSocket mClientSocket;

    public UDPClient() {
        try {
            // The no-argument constructor binds to any free local port, so each instance sends
            // from its own port; if creation fails the field stays null and the failure is only
            // logged.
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

    public void sendData(byte[] data, int len, String target_addr, int port) {
        InetAddress addr;

        if (data == null || len <= 0) {
            Log.e(TAG, "sendData input error");
            return;
        }

        try {
            addr = InetAddress.getByName(target_addr);
            // Only the first len bytes of data are sent, so len must not exceed data.length.
            DatagramPacket sendPacket = new DatagramPacket(data, len, addr, port);
            mClientSocket.send(sendPacket);
        } catch (UnknownHostException e) {
            Log.e(TAG, "InetAddress.getByName error");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "DatagramSocket.send error");
            e.printStackTrace();
        }
    }
}
