/*
 * Checks BleBlueToothPort's connection and I/O against the shadow printer. The cases cover
 * listener events in order, command-set detection, refusal without BLE or with the adapter off,
 * GATT errors, packet splitting, notifications, the status, battery and model queries, and
 * closing. Most tests connect through the inherited connect with a list of command sets, then
 * compare the recorded event names or the packets written.
 */
package com.gprinter.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.gprinter.utils.Command;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

public class BleBlueToothPortTest extends PrinterHost {

    @Test
    public void connectsWithAKnownCommandSet() throws Exception {
        // A preset command set skips detection, so no onCheckCommand comes between onConnecting
        // and onSuccess.
        printerDevices.setCommand(Command.TSC);
        connect();
        assertEquals(Arrays.asList("onConnecting", "onSuccess"), events);
        assertEquals("BLE-PRINTER", printerDevices.getBlueName());
        assertEquals(Command.TSC, port.getCommand());
    }

    @Test
    public void detectsTheFirstCommandSetThatAnswersInOrderEscCpclTsc() throws Exception {
        // With all three, ESC wins; without ESC, CPCL beats TSC, so the port tries ESC, then CPCL,
        // then TSC.
        assertEquals(Command.ESC, detect(Command.TSC, Command.CPCL, Command.ESC));
        assertEquals(Arrays.asList("onConnecting", "onCheckCommand", "onSuccess"), events);
        assertEquals(Command.CPCL, detect(Command.TSC, Command.CPCL));
        assertEquals(Command.TSC, detect(Command.TSC));
        assertEquals(Command.TSC, port.getCommand());
    }

    @Test
    public void detectionFailsWhenNoCommandSetAnswers() throws Exception {
        // With no set answering, onCheckCommand is followed by onFailure and detect returns null.
        assertNull(detect());
        assertEquals(Arrays.asList("onConnecting", "onCheckCommand", "onFailure"), events);
    }

    private Command detect(Command... speaks) throws Exception {
        // Reset on each call, since a set left from the last result would skip detection.
        printerDevices.setCommand(null);
        connect(speaks);
        return events.contains("onSuccess") ? printerDevices.getCommand() : null;
    }

    @Test
    public void refusesWithoutBleOrWithTheAdapterOff() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(new BleBlueToothPort(printerDevices).openPort());
        assertEquals(Arrays.asList("onConnecting", "onFailure"), events);

        events.clear();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With BLE present but the adapter off, openPort throws a RuntimeException after reporting
        // onFailure.
        shadowOf(adapter).setEnabled(false);
        try {
            new BleBlueToothPort(printerDevices).openPort();
            fail("an adapter that is off must throw");
        } catch (RuntimeException expected) {
            assertEquals(Arrays.asList("onConnecting", "onFailure"), events);
        }
    }

    @Test
    public void aGattErrorClosesThePort() throws Exception {
        // GATT status 133 ends in onFailure and a closed client; status 8 ends in onDisconnect
        // instead.
        connect(133, Command.ESC);
        assertEquals(Arrays.asList("onConnecting", "onFailure"), events);
        assertTrue(printer.isClosed());
        connect(8, Command.ESC);
        assertEquals(Arrays.asList("onConnecting", "onDisconnect"), events);
    }

    @Test
    public void sendsInPacketsOfTheBlePacketSize() throws Exception {
        printerDevices.setCommand(Command.ESC);
        connect();
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertTrue(port.writeDataImmediately(data));
        assertEquals(Arrays.asList(20, 20, 5), sizes(printer.getWrites()));
        assertArrayEquals(data, printer.getWrittenBytes());

        printer.getWrites().clear();
        // At 16 the same 45 bytes split 16, 16 and 13, and sending empties the Vector.
        port.setBlePack(16);
        Vector<Byte> vector = new Vector<>();
        for (byte b : data) {
            vector.add(b);
        }
        assertTrue(port.writeDataImmediately(vector));
        assertTrue(vector.isEmpty());
        assertEquals(Arrays.asList(16, 16, 13), sizes(printer.getWrites()));
        assertArrayEquals(data, printer.getWrittenBytes());
    }

    private static List<Integer> sizes(List<byte[]> packets) {
        return packets.stream().map(p -> p.length).collect(Collectors.toList());
    }

    @Test
    public void writesNothingBeforeAConnection() throws Exception {
        // A port that was never opened returns false instead of throwing.
        assertFalse(new BleBlueToothPort(printerDevices).writeDataImmediately(new byte[]{1}));
    }

    @Test
    public void notificationsReachOnReceiveOnTheMainThread() throws Exception {
        printerDevices.setCommand(Command.ESC);
        connect();
        // The notification comes from another thread, yet onReceive must run on the main thread.
        Thread notifier = new Thread(() -> printer.sendNotification(new byte[]{1, 2}));
        notifier.start();
        notifier.join();
        waitFor(() -> !received.isEmpty());
        assertArrayEquals(new byte[]{1, 2}, received.get(0));
        assertTrue(receivedOnMain);
    }

    @Test
    public void asksStatusBatteryAndModel() throws Exception {
        connect(Command.ESC);
        // Connected as ESC, ESC reads 0, while TSC and a null command give -1.
        assertEquals(0, (int) offMain(() -> port.getPrinterStatus(Command.ESC)));
        assertEquals(-1, (int) offMain(() -> port.getPrinterStatus(Command.TSC)));
        assertEquals(-1, (int) offMain(() -> port.getPrinterStatus(null)));

        // Level 3 is reported as is; level 6 gives -1.
        printer.setLevel(3);
        assertEquals(3, (int) offMain(() -> port.getPower()));
        printer.setLevel(6);
        assertEquals(-1, (int) offMain(() -> port.getPower()));

        assertEquals("BLE-PRINTER", offMain(() -> port.getPrinterModel(Command.ESC)));
        assertEquals("", offMain(() -> port.getPrinterModel(null)));
    }

    @Test
    public void decodesTheStatusByteOfEachCommandSet() throws Exception {
        connect(Command.ESC, Command.TSC, Command.CPCL);
        // Each listed byte maps to a fixed code, e.g. TSC 0x20 gives 1 and 0x04 gives -2. Other
        // bytes come back unchanged, as ESC 0x13, TSC 0x40 and CPCL 0x08 show.
        int[][] cases = {
                // command ordinal, status byte, decoded status
                {0, 0x32, -2}, {0, 0x16, -3}, {0, 0x52, -4}, {0, 0x13, 0x13},
                {1, 0x00, 0}, {1, 0x20, 1}, {1, 0x04, -2}, {1, 0x01, -3}, {1, 0x80, -4}, {1, 0x02, -5},
                {1, 0x08, -8}, {1, 0x10, -14}, {1, 0x40, 0x40},
                {2, 0x00, 0}, {2, 0x01, 1}, {2, 0x02, -2}, {2, 0x04, -3}, {2, 0x06, -4}, {2, 0x08, 8},
        };
        for (int[] c : cases) {
            Command command = Command.values()[c[0]];
            printer.setStatus(c[1]);
            assertEquals(command + " status " + c[1], c[2], (int) offMain(() -> port.getPrinterStatus(command)));
        }
    }

    @Test
    public void closePortClosesTheGattClient() throws Exception {
        connect(Command.ESC);
        // After closing, the GATT client is closed and readData still returns -1, as in
        // PortManager.
        assertTrue(port.closePort());
        assertTrue(printer.isClosed());
        assertEquals(-1, port.readData(new byte[8]));
    }
}
