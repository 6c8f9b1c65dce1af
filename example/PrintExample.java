/*
 * Drives a BleBlueToothPort end to end under Robolectric. It turns on BLE support and the adapter,
 * then gives the port a PrinterDevices with no command set, so connecting also detects one. The
 * simulated GATT connection only takes effect while waitFor runs the main Looper, and the listener
 * sets the two volatile flags that end that wait. A worker thread then sends text, runs queries
 * and prints a PDF and a bitmap while the test thread keeps the Looper turning, and at the end the
 * bytes the shadow GATT collected are counted.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.io.BleBlueToothPort;
import com.gprinter.stubs.ShadowPdfRenderer;
import com.gprinter.stubs.ShadowPdfRendererPage;
import com.gprinter.stubs.ShadowPrinterGatt;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.HexUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: an app's part, run by Robolectric. It makes the host ready, connects a
 * BleBlueToothPort to the printer stand-in (stubs/), lets it detect the command set, then sends
 * text, asks status, battery and model, prints a PDF and a bitmap, and closes the port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrinterGatt.class, ShadowPdfRenderer.class, ShadowPdfRendererPage.class})
public class PrintExample {
    // One address feeds both getRemoteDevice and setMacAddress, so the device whose connection is
    // simulated is the one named in PrinterDevices.
    private static final String MAC = "00:11:22:33:44:55";
    // Volatile so a write from the listener, on whichever thread calls it, is seen by the
    // condition polled in waitFor.
    private volatile boolean connected;
    // Set by both onFailure and onDisconnect, so the connection wait ends on either outcome
    // instead of running its full count.
    private volatile boolean failed;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this feature openPort returns false and reports onFailure, as
        // BleBlueToothPortTest checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, openPort throws instead of connecting.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("BLE-PRINTER");

        PrinterDevices printerDevices = new PrinterDevices();
        printerDevices.setContext(app);
        // No setCommand call is made, so the command stays null and the port detects the set after
        // connecting, reporting onCheckCommand.
        printerDevices.setMacAddress(MAC);
        printerDevices.setCallbackListener(new CallbackListener() {
            @Override
            public void onConnecting() {
                System.out.println("onConnecting");
            }

            @Override
            public void onCheckCommand() {
                System.out.println("onCheckCommand");
            }

            @Override
            public void onSuccess(PrinterDevices devices) {
                System.out.println("onSuccess: " + devices.getBlueName() + " speaks " + devices.getCommand());
                connected = true;
            }

            @Override
            public void onReceive(byte[] data) {
                System.out.println("onReceive: " + HexUtils.byte2HexStr(data));
            }

            @Override
            public void onFailure() {
                System.out.println("onFailure");
                failed = true;
            }

            @Override
            public void onDisconnect() {
                System.out.println("onDisconnect");
                failed = true;
            }
        });

        BleBlueToothPort port = new BleBlueToothPort(printerDevices);
        port.openPort();
        // The printer stand-in accepts the connection.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Ends once a listener call sets a flag; if neither is set within 3000 turns, connected
        // stays false and the method returns below.
        waitFor(() -> connected || failed);
        if (!connected) {
            return;
        }

        // The port blocks while the printer answers, so an app talks to it off the main thread.
        Thread worker = new Thread(() -> {
            try {
                // These 14 ASCII bytes are under the default packet size of 20, so they go out as
                // one packet.
                System.out.println("send text: " + port.writeDataImmediately("Hello printer\n".getBytes(StandardCharsets.US_ASCII)));
                // The detected set is passed back in because the status byte decodes differently
                // for ESC, TSC and CPCL.
                System.out.println("status: " + port.getPrinterStatus(port.getCommand()));
                System.out.println("battery: " + port.getPower());
                System.out.println("model: " + port.getPrinterModel(port.getCommand()));
                // Each page becomes a GS v 0 raster 384 dots wide, so 48 bytes a row; scaled like
                // the tests' pages, 200 by 100 gives 192 rows, so 8 + 48 * 192 = 9224 bytes.
                System.out.println("PDF as ESC raster: " + port.writePDFToEsc(writePdf(), 384));
                // After the width come cut, dpi200, compression and cutHeight: zlib-compressed
                // BITMAP labels of at most 200 rows, with only the last one setting the cutter on.
                System.out.println("bitmap as TSC label: " + port.writeBitmapToTsc(drawBitmap(), 384, true, true, true, 200));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        worker.start();
        // Polls instead of join so the main Looper keeps running while the worker blocks, and
        // anything posted there still runs.
        waitFor(() -> !worker.isAlive());
        // The shadow of the device's first GATT client keeps the packets written through it.
        ShadowPrinterGatt printer = Shadow.extract(shadowOf(device).getBluetoothGatts().get(0));
        System.out.println("the printer got " + printer.getWrittenBytes().length + " bytes");
        System.out.println("closePort: " + port.closePort());
    }

    /** Runs the main Looper and lets the clock go on until the condition holds, 30 s at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each turn. Each turn moves the Looper clock 100 ms and
        // sleeps 10 ms, so 3000 turns sleep 30 s in real time. Running out of turns returns
        // quietly, and the caller tests the condition again.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static File writePdf() throws IOException {
        File file = File.createTempFile("example", ".pdf");
        try (PDDocument document = new PDDocument()) {
            // A 200 by 100 point page with a 100 by 50 box at 50,25, centred, so it lands in the
            // same place whether y counts up or down.
            PDPage page = new PDPage(new PDRectangle(200, 100));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.addRect(50, 25, 100, 50);
                content.fill();
            }
            document.save(file);
        }
        return file;
    }

    private static Bitmap drawBitmap() {
        // The same picture as the PDF: a black box over x 50 to 149 and y 25 to 74 on white.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 25; y < 75; y++) {
            for (int x = 50; x < 150; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }
}
