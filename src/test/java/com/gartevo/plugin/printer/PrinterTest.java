/*
 * Checks the Printer module's page-facing methods against Robolectric's shadow activity,
 * application, adapter and devices, recording each answer as JSON in a Calls recorder. Each test
 * gets a fresh Activity and Printer from setUp. Connect and send work runs on the shared
 * ThreadPool, so drainPool is called before asserting on their answers or on the bytes in the
 * shadow socket. The expected strings fix the field order, messages and codes exactly. A leading
 * "*" marks kept-alive answers, such as connection states, discovery events and log lines, apart
 * from one-time answers.
 */
package com.gartevo.plugin.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gartevo.plugin.printer.libs.ThreadPool;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    /**
     * hasPermission needs all four of these; requestPermission asks only for the ones not yet
     * granted, in this order.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
    };
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** Records each answer as its JSON, "*" in front when the callback is kept alive. */
    static class Calls implements UniJSCallback {
        /**
         * Copy-on-write because connect and send answers are added on the pool thread while the
         * test thread reads the list.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add(JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add("*" + JSON.toJSONString(data));
        }
    }

    private Activity activity;
    private BluetoothAdapter adapter;
    private Printer printer;
    private final Calls calls = new Calls();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        printer = new Printer();
        printer.setUniSDKInstance(new UniSDKInstance(activity));
    }

    /** Waits until the shared pool has run every task queued before. */
    private static void drainPool() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadPool.getInstantiation().addSerialTask(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static JSONObject address(String address) {
        JSONObject options = new JSONObject();
        options.put("address", address);
        return options;
    }

    /**
     * Checks the two kept-alive states, connecting (code 1) then connected (code 2), then clears
     * the recorder so a test sees only later answers. The returned socket is the shadow device's
     * socket reused from the connect, so callers can read what was written to it and whether it is
     * connected.
     */
    private BluetoothSocket connected() throws Exception {
        printer.connectTo(address(ADDRESS), calls);
        drainPool();
        assertEquals(Arrays.asList("*{\"msg\":\"正在连接打印机\",\"code\":1}", "*{\"msg\":\"已连接打印机\",\"code\":2}"), calls.got);
        calls.got.clear();
        return adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to registered receivers before the next
        // step runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onLogForwardsLaterLogLines() {
        // This call comes before onLog, so its log lines must not appear in log.
        printer.isSupport(new Calls());
        Calls log = new Calls();
        printer.onLog(log);
        printer.isSupport(calls);
        // Each method logs start, then its answer as escaped JSON, then end, all as kept-alive
        // answers.
        assertEquals(Arrays.asList("*\"isSupport start\"", "*\"isSupport invoke:{\\\"status\\\":true}\"",
                "*\"isSupport end\""), log.got);
    }

    @Test
    public void isSupportAnswersTrueWithAnAdapter() {
        printer.isSupport(calls);
        assertEquals(Arrays.asList("{\"status\":true}"), calls.got);
    }

    @Test
    public void hasPermissionOnlyWhenAllFourAreGranted() {
        // Three of four granted gives false; granting the fourth gives true, so any single missing
        // permission makes the answer false.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS[0], PERMISSIONS[1], PERMISSIONS[2]);
        printer.hasPermission(calls);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS[3]);
        printer.hasPermission(calls);
        assertEquals(Arrays.asList("{\"status\":false}", "{\"status\":true}"), calls.got);
    }

    @Test
    public void requestPermissionAsksForTheMissingOnesAndForwardsTheAnswer() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS[0], PERMISSIONS[2]);
        printer.requestPermission(calls);
        // Nothing is answered until the result comes back through onRequestPermissionsResult.
        assertTrue(calls.got.isEmpty());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {PERMISSIONS[1], PERMISSIONS[3]}, asked);
        printer.onRequestPermissionsResult(1, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // One denied permission is enough for false.
        assertEquals(Arrays.asList("{\"status\":false}"), calls.got);

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // With all four already granted, the answer is true at once without a request, and it is
        // the second recorded answer.
        printer.requestPermission(calls);
        assertEquals("{\"status\":true}", calls.got.get(1));
    }

    @Test
    public void isOpenFollowsTheAdapter() {
        shadowOf(adapter).setEnabled(false);
        printer.isOpen(calls);
        shadowOf(adapter).setEnabled(true);
        printer.isOpen(calls);
        assertEquals(Arrays.asList("{\"status\":false}", "{\"status\":true}"), calls.got);
    }

    @Test
    public void openAsksTheSystemAndAnswersTheAdapterState() {
        shadowOf(adapter).setEnabled(false);
        printer.open(calls);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A disabled adapter makes open start the enable request without answering.
        assertTrue(calls.got.isEmpty());
        shadowOf(adapter).setEnabled(true);
        // The pending open is answered from onActivityResult with request code 2, using the
        // adapter state at that time; the open after that answers at once because the adapter is
        // enabled.
        printer.onActivityResult(2, Activity.RESULT_OK, null);
        printer.open(calls);
        assertEquals(Arrays.asList("{\"status\":true}", "{\"status\":true}"), calls.got);
    }

    @Test
    public void startDiscoveryReportsFoundDevicesWithTheirBondAndFinishes() {
        BluetoothDevice bondedFirst = device("00:11:22:33:44:01", "P1");
        BluetoothDevice bondedSecond = device("00:11:22:33:44:02", "P2");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(bondedFirst, bondedSecond)));
        printer.startDiscovery(calls);
        assertTrue(adapter.isDiscovering());
        // The arrival order is second bonded, unbonded, first bonded, and the expected answers
        // keep that order, so reports follow the broadcasts rather than the bonded set; paired
        // comes from bonded membership.
        for (BluetoothDevice found : Arrays.asList(bondedSecond, device("00:11:22:33:44:03", "P3"), bondedFirst)) {
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // A second DISCOVERY_FINISHED adds nothing: code 3 is a one-time answer, after which the
        // callback is released.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(Arrays.asList("*{\"code\":1}",
                "*{\"code\":2,\"device\":{\"address\":\"00:11:22:33:44:02\",\"name\":\"P2\",\"paired\":true}}",
                "*{\"code\":2,\"device\":{\"address\":\"00:11:22:33:44:03\",\"name\":\"P3\",\"paired\":false}}",
                "*{\"code\":2,\"device\":{\"address\":\"00:11:22:33:44:01\",\"name\":\"P1\",\"paired\":true}}",
                "{\"code\":3}"), calls.got);
    }

    @Test
    public void stopDiscoveryCancelsIt() {
        adapter.startDiscovery();
        printer.stopDiscovery(calls);
        assertFalse(adapter.isDiscovering());
        assertEquals(Arrays.asList("{\"status\":true}"), calls.got);
    }

    @Test
    public void connectToReportsEachStateAndFailsOnABadAddress() throws Exception {
        connected();
        printer.connectTo(address("not an address"), calls);
        drainPool();
        // Connecting while already connected first closes the old link (code 4), then reports
        // connecting and a failure whose message ends with the exception text.
        assertEquals("*{\"msg\":\"已断开打印机\",\"code\":4}", calls.got.get(0));
        assertEquals("*{\"msg\":\"正在连接打印机\",\"code\":1}", calls.got.get(1));
        assertTrue(calls.got.get(2).startsWith("*{\"msg\":\"连接打印机失败："));
        assertTrue(calls.got.get(2).endsWith("\"code\":3}"));
        printer.send(JSON.parseObject("{\"data\":[1]}"), calls);
        // After the failed connect, send answers not connected with code 1 straight away, without
        // going through the pool.
        assertEquals("{\"msg\":\"未连接打印机\",\"code\":1,\"status\":false}", calls.got.get(3));
    }

    @Test
    public void sendWritesTheBytesInOrder() throws Exception {
        Calls answers = new Calls();
        // Before any connect, send answers not connected at once.
        printer.send(JSON.parseObject("{\"data\":[1]}"), answers);
        BluetoothSocket socket = connected();
        // A missing data array is answered with code 2, an empty command.
        printer.send(JSON.parseObject("{}"), answers);
        // The ints are written as bytes in order; 200 does not fit a signed byte and arrives as
        // (byte) 200, which is -56.
        printer.send(JSON.parseObject("{\"data\":[27,64,200,10]}"), answers);
        drainPool();
        InputStream printed = shadowOf(socket).getOutputStreamSink();
        // After drainPool every written byte is in the sink, so available() gives the full length,
        // 4 here.
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        assertArrayEquals(new byte[] {27, 64, (byte) 200, 10}, bytes);

        // a send still queued when the printer disconnects is answered as not connected
        CountDownLatch hold = new CountDownLatch(1);
        // Occupies the single worker so the next send stays queued while disConnect runs on the
        // test thread.
        ThreadPool.getInstantiation().addSerialTask(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        printer.send(JSON.parseObject("{\"data\":[1]}"), answers);
        printer.disConnect(new Calls());
        hold.countDown();
        drainPool();
        // Sends that succeed answer nothing on this callback, so the list holds only the three
        // failures.
        assertEquals(Arrays.asList("{\"msg\":\"未连接打印机\",\"code\":1,\"status\":false}",
                "{\"msg\":\"打印命令为空\",\"code\":2,\"status\":false}",
                "{\"msg\":\"未连接打印机\",\"code\":1,\"status\":false}"), answers.got);
        // The DISCONNECT state goes to calls, the callback given to connectTo, and not to the
        // Calls passed to disConnect.
        assertEquals(Arrays.asList("*{\"msg\":\"已断开打印机\",\"code\":4}"), calls.got);
    }

    @Test
    public void disConnectClosesTheSocket() throws Exception {
        BluetoothSocket socket = connected();
        Calls answer = new Calls();
        printer.disConnect(answer);
        assertFalse(socket.isConnected());
        assertEquals(Arrays.asList("*{\"msg\":\"已断开打印机\",\"code\":4}"), calls.got);
        // disConnect answers its own callback once, with status true.
        assertEquals(Arrays.asList("{\"status\":true}"), answer.got);
    }

    @Test
    public void activityDestroyCleansUpAndALaterConnectStillWorks() throws Exception {
        BluetoothSocket socket = connected();
        // Taken before destroy so the stopped instance can be checked; calling getInstantiation
        // afterwards would return a new pool.
        ThreadPool pool = ThreadPool.getInstantiation();
        printer.startDiscovery(new Calls());
        printer.onActivityDestroy();
        assertFalse(socket.isConnected());
        assertFalse(adapter.isDiscovering());
        // Destroy also unregisters the discovery receiver, not just the discovery itself.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
        try {
            pool.addSerialTask(() -> { });
            throw new AssertionError("the pool still runs");
        } catch (RejectedExecutionException expected) {
        }
        ShadowBluetoothDevice.reset(); // the radio gives the next connect a new socket
        calls.got.clear();
        // This connect runs on the new pool that getInstantiation creates, showing the module can
        // connect again after destroy.
        connected();
    }
}
