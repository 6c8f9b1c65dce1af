// Stand-in for the printer, a BLE device (not rebuilt): see the class comment.
package com.gprinter.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.gprinter.utils.Command;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the printer, a BLE device: a Robolectric shadow of BluetoothGatt that offers the
 * printer's serial service, keeps every packet written to it and answers, through the
 * callback's onCharacteristicChanged, the status and model queries of the command sets it
 * speaks and the battery query. It answers nothing else, and notifies nothing until the app has
 * turned notifications on in the notify characteristic's client configuration descriptor.
 */
@Implements(BluetoothGatt.class)
public class ShadowPrinterGatt extends ShadowBluetoothGatt {
    private static final UUID SERVICE_UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private static final UUID WRITE_UUID = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    private static final UUID NOTIFY_UUID = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Indexed by Command.ordinal(): ESC, TSC, CPCL.
    private static final byte[][] STATUS_QUERIES = {{0x10, 0x04, 0x02}, {0x1b, 0x21, 0x3f, 0x0d, 0x0a}, {0x1b, 0x68}};
    private static final byte[][] MODEL_QUERIES = {{0x1d, 0x49, 0x43}, {0x7e, 0x21, 0x54, 0x0d, 0x0a}, {0x1b, 0x76}};
    private static final byte[] BATTERY_QUERY = {0x1f, 0x1b, 0x1f, (byte) 0xA8, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x77};

    @RealObject
    private BluetoothGatt realGatt;
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private volatile boolean notifying;
    private final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    private volatile Set<Command> commands = EnumSet.of(Command.ESC);
    private volatile byte status = 0x12;
    private volatile int level = 5;
    private volatile String model = "BLE-PRINTER";

    /** The command sets it answers; none makes it answer no status or model query. */
    public void setCommands(Command... commands) {
        this.commands = commands.length == 0 ? EnumSet.noneOf(Command.class) : EnumSet.copyOf(Arrays.asList(commands));
    }

    public void setStatus(int status) {
        this.status = (byte) status;
    }

    /** The battery level, sent as the character '0' + level. */
    public void setLevel(int level) {
        this.level = level;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /** Every packet written to the printer, in order. */
    public List<byte[]> getWrites() {
        return writes;
    }

    /** All the bytes written to the printer, as one stream. */
    public byte[] getWrittenBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (writes) {
            for (byte[] packet : writes) {
                out.write(packet, 0, packet.length);
            }
        }
        return out.toByteArray();
    }

    /** Sends a notification from the printer to the app, if the app has turned them on. */
    public void sendNotification(byte[] data) {
        if (!notifying) {
            return;
        }
        notify.setValue(data);
        // The answer arrives on the writing thread before writeCharacteristic returns, unlike
        // Android, which delivers notifications later on another thread.
        getGattCallback().onCharacteristicChanged(realGatt, notify);
    }

    @Implementation
    protected boolean discoverServices() {
        if (write.getService() == null) {
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify.addDescriptor(clientConfig);
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            addDiscoverableService(service);
            allowCharacteristicNotification(notify);
        }
        return super.discoverServices();
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!super.writeDescriptor(descriptor)) {
            return false;
        }
        if (descriptor == clientConfig) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!super.writeCharacteristic(characteristic)) {
            return false;
        }
        byte[] packet = characteristic.getValue().clone();
        writes.add(packet);
        // A packet that merely ends with a query counts as that query, so a batch that ends with a
        // query still gets its answer.
        for (Command command : commands) {
            if (endsWith(packet, STATUS_QUERIES[command.ordinal()])) {
                sendNotification(new byte[]{status});
            } else if (endsWith(packet, MODEL_QUERIES[command.ordinal()])) {
                sendNotification(model.getBytes(StandardCharsets.US_ASCII));
            }
        }
        if (endsWith(packet, BATTERY_QUERY)) {
            sendNotification(new byte[]{(byte) ('0' + level)});
        }
        return true;
    }

    private static boolean endsWith(byte[] packet, byte[] query) {
        return packet.length >= query.length
                && Arrays.equals(Arrays.copyOfRange(packet, packet.length - query.length, packet.length), query);
    }
}
