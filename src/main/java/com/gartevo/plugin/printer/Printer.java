/*
 * Exposes Bluetooth printer control to uni-app JavaScript: permission checks and requests, adapter
 * support and enable checks, device discovery, connecting, sending raw bytes and disconnecting.
 * Each JS method answers through a UniJSCallback with a JSON object, either at once or later from
 * an Android callback. Permission and enable requests park their callback in a shared static field
 * that onRequestPermissionsResult and onActivityResult read. Discovery results arrive through a
 * broadcast receiver that reads its own static callback, while connection work goes to a
 * DeviceConnFactoryManager whose port is opened, and data queued, on ThreadPool tasks. Steps also
 * mirror their log lines to an optional JS log callback.
 */
package com.gartevo.plugin.printer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gartevo.plugin.printer.libs.DeviceConnFactoryManager;
import com.gartevo.plugin.printer.libs.Listener;
import com.gartevo.plugin.printer.libs.ThreadPool;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class Printer extends UniModule {

    private static final String TAG = "PrinterModule";
    /**
     * Request codes keep the two asynchronous answers apart: 1 is matched in
     * onRequestPermissionsResult and 2 in onActivityResult, and each handler ignores the other's
     * code.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION_CODE = 1;
    private static final int REQUEST_BLUETOOTH_ENABLE_CODE = 2;

    /**
     * Each of these is checked one by one, and only those not granted go into the request, so a
     * partly granted set asks just for the rest.
     */
    private static final String[] BLUETOOTH_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
    };

    /**
     * Static, so shared by every module instance; requestPermission and open both store here, and
     * whichever stored last receives the next permission or enable answer.
     */
    private static UniJSCallback UNI_CALLBACK;
    /**
     * Read by the receiver at the moment each broadcast arrives, so replacing it during a scan
     * sends the remaining found and finished events to the new callback.
     */
    private static UniJSCallback UNI_CALLBACK_DEVICE_DISCOVERY;
    /**
     * Set by onLog(UniJSCallback); while it is null, onLog(String) drops messages.
     */
    private static UniJSCallback UNI_CALLBACK_LOG;

    /**
     * Stays null until connectTo creates one; each later connectTo replaces it, and send and
     * disConnect act on whichever manager is current.
     */
    private DeviceConnFactoryManager deviceConnManager;
    /**
     * Assigned only by connectTo and send, so onActivityDestroy stops it only when one of those
     * has run.
     */
    private ThreadPool threadPool;
    
    /**
     * 声明蓝牙的广播接收器
     */
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        // Codes sent to the discovery callback: 2 with a device for each found device, kept alive
        // for more events, and 3 when the scan ends, sent with invoke as the last answer. Other
        // registered actions only produce the start and end log lines.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "bluetoothBroadcastReceiver start");
            onLog("bluetoothBroadcastReceiver start");
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 发现设备的广播
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Building Device also looks up whether the address is among the bonded devices,
                // so each found event carries a paired flag.
                Device d = new Device(device.getName(), device.getAddress());
                Log.i(TAG, "device found: "+JSON.toJSONString(d));
                onLog("device found: "+JSON.toJSONString(d));
                
                JSONObject res = new JSONObject();
                res.put("code", 2);
                res.put("device", d);
                UNI_CALLBACK_DEVICE_DISCOVERY.invokeAndKeepAlive(res);
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 发现结束的广播
                Log.i(TAG, "discovery finished");
                onLog("discovery finished");
                // The receiver removes itself when the scan ends, so it stays registered only for
                // one scan and startDiscovery registers it afresh each time.
                mUniSDKInstance.getContext().unregisterReceiver(bluetoothBroadcastReceiver);

                JSONObject res = new JSONObject();
                res.put("code", 3);
                UNI_CALLBACK_DEVICE_DISCOVERY.invoke(res);
            }
            Log.i(TAG, "bluetoothBroadcastReceiver end");
            onLog("bluetoothBroadcastReceiver end");
        }
    };

    @Override
    public void onActivityCreate(){
        super.onActivityCreate();
    }

    @Override
    public void onActivityDestroy() {
        // Teardown order: stop any scan, remove the receiver, close an open port, then stop the
        // thread pool.
        super.onActivityDestroy();
        //关闭蓝牙的搜索
        if (BluetoothAdapter.getDefaultAdapter() != null){
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        if(bluetoothBroadcastReceiver != null) {
            // Android throws IllegalArgumentException for a receiver that is not registered, for
            // example after a finished scan already unregistered it, so the error is swallowed.
            try {
                mUniSDKInstance.getContext().unregisterReceiver(bluetoothBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                // 接收器未注册
            }
        }
        if(deviceConnManager!=null&&deviceConnManager.getConnState()){
            deviceConnManager.closePort();
        }

        if(threadPool!=null){
            threadPool.stopThreadPool();
        }
    }

    @UniJSMethod(uiThread = true)
    public void onLog(final UniJSCallback callback) {
        Log.i(TAG, "onLog start");
        // Only the last registered callback receives log messages; each later call replaces it.
        UNI_CALLBACK_LOG = callback;
        Log.i(TAG, "onLog end");
    }
    
    @UniJSMethod(uiThread = true)
    public void hasPermission(final UniJSCallback callback) { 
        Log.i(TAG, "hasPermission start");
        onLog("hasPermission start");
        // With a non-Activity context nothing is checked and the callback is never invoked.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            JSONObject res = new JSONObject();
            res.put("status", false);
            // Status is true only if all four permissions are granted; the check also refreshes
            // the list of permissions still missing.
            if(checkBluetoothPermission(activity)) {
                res.put("status", true);
            }

            if (callback != null) {
                Log.i(TAG, "hasPermission invoke:"+res);
                onLog("hasPermission invoke:"+res);
                callback.invoke(res);
            }
        }
        Log.i(TAG, "hasPermission end");
        onLog("hasPermission end");
    }

    @UniJSMethod(uiThread = true)
    public void requestPermission(final UniJSCallback callback) { 
        Log.i(TAG, "requestPermission start");
        onLog("requestPermission start");
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            JSONObject res = new JSONObject();
            // When everything is already granted and a callback exists, it answers true at once
            // and returns. Otherwise the callback is parked and the system dialog asks for the
            // permissions this check found missing, with the answer coming later through
            // onRequestPermissionsResult.
            if(checkBluetoothPermission(activity)) {
                res.put("status", true);
                if(callback != null) {
                    Log.i(TAG, "requestPermission invoke:"+res);
                    onLog("requestPermission invoke:"+res);
                    callback.invoke(res);
                    return;
                }
            }
            // 申请权限
            UNI_CALLBACK = callback;
            ActivityCompat.requestPermissions(activity, getUnGrantedBluetoothPermissions(activity), REQUEST_BLUETOOTH_PERMISSION_CODE);
            return;
        }        
        // Reached only when the context is not an Activity, in which case no answer is sent.
        Log.i(TAG, "requestPermission end");
        onLog("requestPermission end");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult start");
        onLog("onRequestPermissionsResult start");
        // Status is true only when every entry in grantResults is granted; the first denial breaks
        // the loop and leaves it false.
        if(requestCode == REQUEST_BLUETOOTH_PERMISSION_CODE)  {
            boolean result = true;
            JSONObject res = new JSONObject();
            res.put("status", false);
            for (int grantResult : grantResults) {
                if(grantResult != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
            if(result) {
                res.put("status", true);
            }
            if(UNI_CALLBACK != null) {
                Log.i(TAG, "requestPermission invoke:"+res);
                onLog("requestPermission invoke");
                UNI_CALLBACK.invoke(res);
            }
        }
        Log.i(TAG, "onRequestPermissionsResult end");
        onLog("onRequestPermissionsResult end");
    }

    @UniJSMethod(uiThread = true)
    public void isSupport(final UniJSCallback callback) { 
        Log.i(TAG, "isSupport start");
        onLog("isSupport start");
        // Support means only that a default Bluetooth adapter exists; whether it is switched on is
        // checked by isOpen.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        JSONObject res = new JSONObject();
        res.put("status", false);
        if(bluetoothAdapter != null) {
            res.put("status", true);
        }
        if (callback != null) {
            Log.i(TAG, "isSupport invoke:"+res);
            onLog("isSupport invoke:"+res);
            callback.invoke(res);
        }
        Log.i(TAG, "isSupport end");
        onLog("isSupport end");
    }

    @UniJSMethod(uiThread = true)
    public void isOpen(final UniJSCallback callback) { 
        Log.i(TAG, "isOpen start");
        onLog("isOpen start");
        JSONObject res = new JSONObject();
        res.put("status", false);
        if(checkBluetoothEnable()) {
            res.put("status", true);
        }
        if (callback != null) {
            Log.i(TAG, "isOpen invoke:"+res);
            onLog("isOpen invoke:"+res);
            callback.invoke(res);
        }
        Log.i(TAG, "isOpen end");
        onLog("isOpen end");
    }

    @UniJSMethod(uiThread = true)
    public void open(final UniJSCallback callback) { 
        Log.i(TAG, "open start");
        onLog("open start");
        JSONObject res = new JSONObject();
        res.put("status", false);
        // Bluetooth that is already on, with a callback present, answers true at once; otherwise
        // the enable request screen is shown and the answer waits for onActivityResult.
        if(checkBluetoothEnable()) {
            res.put("status", true);
            if (callback != null) {
                Log.i(TAG, "open invoke:"+res);
                onLog("open invoke:"+res);
                callback.invoke(res);
                return;
            }
        }
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            UNI_CALLBACK = callback;
            // 打开蓝牙
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BLUETOOTH_ENABLE_CODE);
            return;
        }
        Log.i(TAG, "open end");
        onLog("open end");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult start,requestCode:"+requestCode);
        onLog("onActivityResult start,requestCode:"+requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // The answer re-reads the adapter state instead of resultCode, so status reflects whether
        // Bluetooth is actually on once the screen closes.
        if(requestCode == REQUEST_BLUETOOTH_ENABLE_CODE) {
            JSONObject res = new JSONObject();
            res.put("status", false);
            if(checkBluetoothEnable()) {
                res.put("status", true);
            }
            if(UNI_CALLBACK != null) {
                Log.i(TAG, "open invoke:"+res);
                onLog("open invoke:"+res);
                UNI_CALLBACK.invoke(res);
            }
        }
        Log.i(TAG, "onActivityResult end");
        onLog("onActivityResult end");
    }

    @UniJSMethod(uiThread = true)
    public void startDiscovery(final UniJSCallback callback) { 
        Log.i(TAG, "startDiscovery start");
        onLog("startDiscovery start");
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // 判断是否正在搜索
            if(bluetoothAdapter == null || bluetoothAdapter.isDiscovering()) {
                // With no adapter or a scan already running, only the callback is swapped: no code
                // 1 is sent, no receiver is registered, and a running scan's later events go to
                // this callback.
                UNI_CALLBACK_DEVICE_DISCOVERY = callback;
                return;
            }

            // The receiver is registered before startDiscovery so that no found event can arrive
            // while nothing is listening.
            IntentFilter filter = new IntentFilter();
            //发现设备的广播
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            //发现结束的广播
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            //蓝牙状态变化的广播
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            activity.registerReceiver(bluetoothBroadcastReceiver, filter);

            // Stored before the scan starts because the receiver reads this field for every event.
            UNI_CALLBACK_DEVICE_DISCOVERY = callback;

            bluetoothAdapter.startDiscovery();

            // Code 1 tells JS the scan has started; keep-alive leaves the callback open for codes
            // 2 and 3.
            JSONObject res = new JSONObject();
            res.put("code", 1);
            Log.i(TAG, "startDiscovery invokeAndKeepAlive:"+res);
            onLog("startDiscovery invokeAndKeepAlive:"+res);
            UNI_CALLBACK_DEVICE_DISCOVERY.invokeAndKeepAlive(res);
            return;
        }
        Log.i(TAG, "startDiscovery end");
        onLog("startDiscovery end");
    }

    @UniJSMethod(uiThread = true)
    public void stopDiscovery(final UniJSCallback callback) { 
        Log.i(TAG, "stopDiscovery start");
        onLog("stopDiscovery start");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        
        JSONObject res = new JSONObject();
        // Status is always true, whether or not a scan was running or an adapter exists.
        res.put("status", true);
        Log.i(TAG, "stopDiscovery invoke:"+res);
        onLog("stopDiscovery invoke:"+res);
        callback.invoke(res);
        Log.i(TAG, "stopDiscovery end");
        onLog("stopDiscovery end");
    }

    @UniJSMethod(uiThread = false)
    public void connectTo(final JSONObject options, final UniJSCallback callback) { 
        Log.i(TAG, "connect start, options:"+options);
        onLog("connect start, options:"+options);
        // Missing options or a missing address ends the call without invoking the callback.
        if(options == null || !options.containsKey("address")) {
            return;
        }

        String address = options.getString("address");
        Log.i(TAG, "connect to ["+address+"]");
        onLog("connect to ["+address+"]，"+(mUniSDKInstance.getContext() instanceof Activity));
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // Every connect creates a new manager and replaces the previous one, closing its port
            // first when it is open. The listener keeps the JS callback alive so that it can report
            // each status code.
            if(deviceConnManager!=null&&deviceConnManager.getConnState()){
                deviceConnManager.closePort();
            }
            deviceConnManager = new DeviceConnFactoryManager(activity, address, new Listener(){
                @Override
                public void on(int code, String msg) {
                    JSONObject res = new JSONObject();
                    res.put("code", code);
                    res.put("msg", msg);
                    Log.i(TAG, "connect result: "+JSON.toJSONString(res));
                    onLog("connect result: "+JSON.toJSONString(res));
                    callback.invokeAndKeepAlive(res);
                }
            });
            // openPort runs as a pool task instead of on this call's thread; its outcome reaches
            // JS only through the listener above.
            threadPool =  ThreadPool.getInstantiation();
            threadPool.addSerialTask(new Runnable() {
                @Override
                public void run() {
                    deviceConnManager.openPort();
                }
            });
        }   
    }

    @UniJSMethod(uiThread = false)
    public void send(final JSONObject options, final UniJSCallback callback) { 
        Log.i(TAG, "send start, options:"+options);
        onLog("send start, options:"+options);
        // The connection state is checked here, and checked again inside the task. The state may
        // change before the queued task runs, and in that case the data is dropped and code 1 is
        // answered from the task.
        if(deviceConnManager == null || !deviceConnManager.getConnState()) {
            answerNotConnected(callback);
            return;
        }

        // Only the presence of the key is checked here, and a missing data key is answered with
        // code 2.
        if(options == null || !options.containsKey("data")) {
            JSONObject res = new JSONObject();
            res.put("status", false);
            res.put("code", 2);
            res.put("msg", "打印命令为空");
            Log.i(TAG, "send result:"+JSON.toJSONString(res));
            onLog("send result:"+JSON.toJSONString(res));
            callback.invoke(res);
            return;
        }

        JSONArray datas = options.getJSONArray("data");
        // Each element keeps only its low eight bits through byteValue: [65, 300] becomes bytes 65
        // and 44, and 255 becomes -1.
        final Vector cmd = new Vector();

        // A null data array causes an exception here, because only the key's presence is checked
        // above.
        for (Integer data : (Iterable<Integer>) (Iterable) datas) {
            cmd.add(data.byteValue());
        }

        threadPool =  ThreadPool.getInstantiation();
        threadPool.addSerialTask(new Runnable() {
            @Override
            public void run() {
                // On the connected path this task does not invoke the callback; only a connection
                // lost before the task runs is answered, with code 1.
                if(deviceConnManager.getConnState()){
                    deviceConnManager.sendDataImmediately(cmd);
                } else {
                    answerNotConnected(callback);
                }
            }
        });
    }

    /**
     * Shared answer for both not-connected paths in send: status false and code 1, sent with
     * invoke rather than keep-alive.
     */
    private void answerNotConnected(UniJSCallback callback) {
        JSONObject res = new JSONObject();
        res.put("status", false);
        res.put("code", 1);
        res.put("msg", "未连接打印机");
        Log.i(TAG, "send result:"+JSON.toJSONString(res));
        onLog("send result:"+JSON.toJSONString(res));
        callback.invoke(res);
    }

    @UniJSMethod(uiThread = false)
    public void disConnect( final UniJSCallback callback) { 
        Log.i(TAG, "disConnect start");
        onLog("disConnect start");
        JSONObject res = new JSONObject();
        res.put("status", true);
        // The answer is status true whether or not a connection was open; a manager that is not
        // connected is left untouched.
        if(deviceConnManager!=null&&deviceConnManager.getConnState()){
            deviceConnManager.closePort();
        }
        
        Log.i(TAG, "disConnect result: "+JSON.toJSONString(res));
        onLog("disConnect result: "+JSON.toJSONString(res));
        callback.invoke(res);
    }

    private boolean checkBluetoothPermission(Context context) {
        // The list is rebuilt on every call, so it holds the result of the latest check, which
        // getUnGrantedBluetoothPermissions then reads.
        unGrantedPermissions = new ArrayList<>();
        Log.i(TAG, "checkBluetoothPermission start");
        for (String permission : BLUETOOTH_PERMISSIONS) {
            Log.i(TAG, "checkBluetoothPermission["+permission+"]:"+ContextCompat.checkSelfPermission(context, permission));
            if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                unGrantedPermissions.add(permission);
            }
        }
        Log.i(TAG, "checkBluetoothPermission end,unGrantedPermissions:"+JSON.toJSONString(unGrantedPermissions));
        return unGrantedPermissions.size() == 0;
    }

    private List<String> unGrantedPermissions = null;

    private String[] getUnGrantedBluetoothPermissions(Context context) {
        Log.i(TAG, "getUnGrantedBluetoothPermissions start");
        // Before any check has run the list is null, so one check fills it and the recursive call
        // returns it; after that the list from the most recent check is reused rather than
        // recomputed.
        if(unGrantedPermissions == null) {
            checkBluetoothPermission(context);
            return getUnGrantedBluetoothPermissions(context);
        }
        Log.i(TAG, "getUnGrantedBluetoothPermissions end");
        return unGrantedPermissions.toArray(new String[unGrantedPermissions.size()]);
    }

    private boolean checkBluetoothEnable() {
        Log.i(TAG, "checkBluetoothEnable start");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // True only when an adapter exists and is switched on; a missing adapter counts as off.
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled() ) {
            Log.i(TAG, "checkBluetoothEnable end,result:true");
            return true;
        }
        Log.i(TAG, "checkBluetoothEnable end,result:false");
        return false;
    }

    private boolean checkIsPaired(String address) {
        Log.i(TAG, "checkIsPaired start");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Matching uses exact string comparison with each bonded device's address; with no bonded
        // devices the result is false.
        if(pairedDevices.size() > 0) {
            // 逐个比较已配对设备
            for (BluetoothDevice pairedDevice : pairedDevices) {
                if(address.equals(pairedDevice.getAddress())) {
                    Log.i(TAG, "checkIsPaired end,result:true");
                    return true;
                }
            }
        }
        Log.i(TAG, "checkIsPaired end,result:false");
        return false;
    }

    /**
     * Value sent to JS in each found event; JSON serialization reads its fields through the
     * getters.
     */
    class Device {
        private String name;
        private String address;

        /**
         * Filled once in the constructor from the bonded list and not refreshed if pairing changes
         * later.
         */
        private boolean isPaired = false;

        public Device(String name, String address) {
            this.name = name;
            this.address = address;
            this.isPaired = Printer.this.checkIsPaired(address);
        }

        public void setName(String name) {
            this.name = name;
        }
     
        public String getName() {
            return name;
        }
     
        public void setAddress(String address) {
            this.address = address;
        }
     
        public String getAddress() {
            return address;
        }
     
        public void setPaired(boolean isPaired) {
            this.isPaired = isPaired;
        }
     
        public boolean isPaired() {
            return isPaired;
        }
    }

    private void onLog(String msg){
        if(UNI_CALLBACK_LOG != null) {
            // Keep-alive lets one registered log callback receive every message instead of only
            // the first.
            UNI_CALLBACK_LOG.invokeAndKeepAlive(msg);
        }
    }
}
