/*
 * Holds one Bluetooth printer connection to a fixed address: openPort builds an RFCOMM serial
 * socket and connects it, sendDataImmediately writes a byte vector to it, and closePort closes it.
 * Each change of state goes to the Listener as one CONN_STATE_* code with a message. connState is
 * true only after a successful open with no failed write or close since. openPort blocks inside
 * socket.connect(). The other two methods need openPort to have run first, since the socket field
 * stays null until then.
 */
package com.gartevo.plugin.printer.libs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

/**
 * 一台蓝牙打印机的连接：经 RFCOMM 串口协议（SPP）连到该地址，每个状态都报给 Listener
 */
public class DeviceConnFactoryManager {

    private static final String TAG = "DeviceConnFactoryManager";
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int CONN_STATE_CONNECTING = 1;
    public static final int CONN_STATE_CONNECTED = 2;
    public static final int CONN_STATE_FAILED = 3;
    public static final int CONN_STATE_DISCONNECT = 4;

    private final String address;
    private final Listener listener;
    private BluetoothSocket socket;
    /**
     * volatile, so a write on one thread is seen by reads on any other thread.
     */
    private volatile boolean connState = false;

    /**
     * @param activity 页面的 Activity（蓝牙适配器取系统默认的）
     */
    public DeviceConnFactoryManager(Activity activity, String address, Listener listener) {
        this.address = address;
        this.listener = listener;
    }

    public void openPort() {
        // CONNECTING is reported before the socket exists, so a listener gets it even when the
        // address is rejected, followed by FAILED.
        listener.on(CONN_STATE_CONNECTING, "正在连接打印机");
        try {
            // 地址不是蓝牙地址时 getRemoteDevice 抛出 IllegalArgumentException
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "openPort failed", e);
            listener.on(CONN_STATE_FAILED, "连接打印机失败：" + e.getMessage());
            return;
        }
        // Set only after connect returns, so a failed open leaves connState false.
        connState = true;
        listener.on(CONN_STATE_CONNECTED, "已连接打印机");
    }

    public boolean getConnState() {
        return connState;
    }

    public void sendDataImmediately(Vector<Byte> data) {
        // Copies the boxed bytes into an array so the whole command goes out in one write and one
        // flush.
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "sendDataImmediately failed", e);
            // A failed write marks the link down, so getConnState answers false afterwards.
            connState = false;
            listener.on(CONN_STATE_FAILED, "发送失败：" + e.getMessage());
        }
    }

    public void closePort() {
        // Cleared before closing, so the state is false even when close throws; DISCONNECT is
        // reported in both cases.
        connState = false;
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "closePort failed", e);
        }
        listener.on(CONN_STATE_DISCONNECT, "已断开打印机");
    }
}
