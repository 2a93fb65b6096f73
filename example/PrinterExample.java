/*
 * Drives one Printer module through a whole page session in order: support and permission checks,
 * turning the radio on, discovery, connecting, printing one receipt, then disconnecting and
 * destroying. Each page callback prints the JSON it is answered with, so the console output is the
 * log of every answer. Order matters in three places. The permission result has to be fed back
 * through onRequestPermissionsResult, and the enable request through onActivityResult. Connect and
 * send run as tasks on the shared serial pool, so the example waits for the pool after each one
 * before reading the bytes the shadow socket received.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gartevo.plugin.printer.Printer;
import com.gartevo.plugin.printer.libs.ThreadPool;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the uni-app runtime's part for one page that finds a printer, prints a receipt and lets
 * go of it. Robolectric's Bluetooth shadows play the phone's radio and the printer.
 * Run: mvn -q test -Dtest=PrinterExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

    /** The page's JavaScript function: prints what it receives. */
    static UniJSCallback page(String function) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(function + ": " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Kept-alive answers are printed the same way, so the output does not show which
                // kind of answer each line was.
                invoke(data);
            }
        };
    }

    /**
     * Queues a countdown behind every task already on the single-threaded pool and blocks until it
     * runs; since tasks run one at a time in the order they were added, returning means all
     * earlier connect or send work is done. There is no timeout, so a task that never finishes
     * blocks here forever.
     */
    static void waitForPool() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadPool.getInstantiation().addSerialTask(done::countDown);
        done.await();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        // The radio starts off so isOpen answers false and open has to start the system's enable
        // request instead of answering at once.
        shadowOf(radio).setEnabled(false);
        Printer printer = new Printer();
        printer.setUniSDKInstance(new UniSDKInstance(activity));
        printer.onLog(page("onLog"));

        printer.isSupport(page("isSupport"));
        printer.hasPermission(page("hasPermission"));
        printer.requestPermission(page("requestPermission"));
        // Grants exactly the permissions the module asked for, then hands back the result as the
        // host would, using the same request code 1 that PrinterTest feeds back.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        printer.onRequestPermissionsResult(1, asked, granted);

        printer.isOpen(page("isOpen"));
        printer.open(page("open"));
        // The adapter is enabled before onActivityResult so the answer to open reports an open
        // radio; request code 2 is the one PrinterTest also uses.
        shadowOf(radio).setEnabled(true);
        printer.onActivityResult(2, Activity.RESULT_OK, null);

        BluetoothDevice found = radio.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(found).setName("Receipt printer");
        // Marking the device as bonded makes its found report carry paired true.
        shadowOf(radio).setBondedDevices(Collections.singleton(found));
        printer.startDiscovery(page("startDiscovery"));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Broadcasts reach the module's receiver only when the main looper is idled, so the found
        // and finished answers are printed at this point.
        shadowOf(Looper.getMainLooper()).idle();
        printer.stopDiscovery(page("stopDiscovery"));

        JSONObject options = new JSONObject();
        options.put("address", found.getAddress());
        printer.connectTo(options, page("connectTo"));
        waitForPool(); // a page sends once connectTo has answered "connected"

        JSONArray data = new JSONArray();
        data.add(0x1B); // ESC @: initialise
        data.add(0x40);
        // US-ASCII gives one byte per character, and each becomes one int entry in the array.
        for (byte b : "Thank you!".getBytes(StandardCharsets.US_ASCII)) {
            data.add((int) b);
        }
        data.add(0x0A); // line feed
        data.add(0x1D); // GS V 0: cut
        data.add(0x56);
        data.add(0x00);
        JSONObject receipt = new JSONObject();
        receipt.put("data", data);
        printer.send(receipt, page("send"));
        waitForPool();

        // The shadow device hands back the same socket it gave the earlier connect, so this fresh
        // socket's sink holds what the module wrote; the random UUID does not matter here.
        BluetoothSocket socket = found.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream printed = shadowOf(socket).getOutputStreamSink();
        StringBuilder hex = new StringBuilder();
        // available() counts bytes written and not yet read, so each sent byte is printed once as
        // two hex digits, starting 1b 40 and ending 0a 1d 56 00 for this receipt.
        while (printed.available() > 0) {
            hex.append(String.format("%02x ", printed.read()));
        }
        System.out.println("printer received: " + hex.toString().trim());

        printer.disConnect(page("disConnect"));
        // Per PrinterTest, destroy also stops discovery, unregisters the receiver and shuts down
        // the shared pool.
        printer.onActivityDestroy();
    }
}
