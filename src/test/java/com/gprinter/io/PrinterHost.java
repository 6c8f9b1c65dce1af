/*
 * Sets up a Robolectric test base with Bluetooth LE turned on and a PrinterDevices whose listener
 * records each callback by name in events; data from onReceive goes to received instead. Each test
 * gets makeHostReady first through @Before and then calls connect. connect clears events, opens a
 * BleBlueToothPort, takes the device's newest BluetoothGatt as a ShadowPrinterGatt, sets which
 * command sets it answers, and then reports the connection. waitFor and offMain keep the main
 * Looper's clock moving while the test waits, so the work that the port posts to the main thread
 * still runs.
 */
package com.gprinter.io;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.stubs.ShadowPdfRenderer;
import com.gprinter.stubs.ShadowPdfRendererPage;
import com.gprinter.stubs.ShadowPrinterGatt;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The app's part for the tests: the host made ready, a listener that records each event, and
 * the port connected to the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrinterGatt.class, ShadowPdfRenderer.class, ShadowPdfRendererPage.class})
public abstract class PrinterHost {
    // Counts calls to connect, so each call builds its own MAC address.
    private int connections;
    final List<String> events = new ArrayList<>();
    final List<byte[]> received = new ArrayList<>();
    // Stays true only while every onReceive has run on the main Looper's thread. One call from
    // another thread makes it false for the rest of the test.
    boolean receivedOnMain = true;
    Application app;
    BluetoothAdapter adapter;
    PrinterDevices printerDevices;
    BleBlueToothPort port;
    ShadowPrinterGatt printer;

    @Before
    public void makeHostReady() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        printerDevices = new PrinterDevices();
        printerDevices.setContext(app);
        printerDevices.setCallbackListener(new CallbackListener() {
            public void onConnecting() {
                events.add("onConnecting");
            }

            public void onCheckCommand() {
                events.add("onCheckCommand");
            }

            public void onSuccess(PrinterDevices devices) {
                events.add("onSuccess");
            }

            public void onReceive(byte[] data) {
                receivedOnMain &= Looper.myLooper() == Looper.getMainLooper();
                received.add(data);
            }

            public void onFailure() {
                events.add("onFailure");
            }

            public void onDisconnect() {
                events.add("onDisconnect");
            }
        });
    }

    /**
     * Opens the port to a new printer that speaks these command sets; it accepts, or answers
     * the error status.
     */
    void connect(int status, Command... speaks) throws InterruptedException {
        events.clear();
        // The count fills the last byte, so the first call gives 00:11:22:33:44:00 and the second
        // gives 00:11:22:33:44:01.
        printerDevices.setMacAddress(String.format("00:11:22:33:44:%02X", connections++));
        BluetoothDevice device = adapter.getRemoteDevice(printerDevices.getMacAddress());
        shadowOf(device).setName("BLE-PRINTER");
        port = new BleBlueToothPort(printerDevices);
        port.openPort();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Shadow.extract reaches the ShadowPrinterGatt behind the newest GATT, so the test can
        // configure and inspect the printer.
        printer = Shadow.extract(gatts.get(gatts.size() - 1));
        // This must come before the connection change, so the queries the app sends after
        // connecting are answered by these command sets.
        printer.setCommands(speaks);
        shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_CONNECTED);
        // Any of the three final events ends the wait. If none arrives within 30 s, connect
        // returns anyway, and the test has to check events itself.
        waitFor(() -> events.contains("onSuccess") || events.contains("onFailure") || events.contains("onDisconnect"));
    }

    void connect(Command... speaks) throws InterruptedException {
        connect(BluetoothGatt.GATT_SUCCESS, speaks);
    }

    /** Runs the main Looper and lets the clock go on until the condition holds, 30 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 3000 rounds of 100 ms on the Looper clock make the 30 s limit. The 10 ms real sleep
        // gives other threads, such as the one offMain starts, time to run.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Runs a blocking call off the main thread, as an app does, while the clock goes on. */
    static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        // The task is already done here unless waitFor ran out. In that case get waits one more
        // second and then throws TimeoutException. An exception thrown by call comes back wrapped
        // in an ExecutionException.
        return task.get(1, TimeUnit.SECONDS);
    }
}
