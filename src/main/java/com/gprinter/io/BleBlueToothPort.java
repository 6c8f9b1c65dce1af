/*
 * Drives a printer over Bluetooth Low Energy. openPort starts an asynchronous GATT connection.
 * BleGattCallback then discovers services, chooses a notify and a write characteristic, and
 * enables notifications. After that it either reports the preset command set or probes ESC, CPCL
 * and TSC in turn on a background thread. Outgoing data is split into chunks of SINGLE_SIZE bytes,
 * and each chunk is retried until the stack accepts it. Incoming notifications are appended under
 * lock to a shared buffer, which wakes the status, power and model queries that cleared it, sent a
 * request and wait up to two seconds for bytes.
 */
package com.gprinter.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.GpUtils;
import com.gprinter.utils.HexUtils;
import com.gprinter.utils.LogUtils;
import com.gprinter.utils.PDFUtils;
import com.gprinter.utils.SDKUtils;
import com.gprinter.utils.UIThreadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Fields come from the PrinterDevices record given to the constructor. bluetoothGatt and both
 * characteristics exist only after openPort and service discovery. A null writeCharacteristic
 * makes every write return false, and closePort sets it to null to stop a transfer in progress.
 */
public class BleBlueToothPort extends PortManager {
    private String TAG = BleBlueToothPort.class.getSimpleName();
    private BluetoothAdapter bluetoothAdapter = null;

    private Context context;
    private String mac;
    private int id;
    private CallbackListener callbackListener;
    private Command command;
    private BluetoothDevice mDevice = null;
    private BluetoothGatt bluetoothGatt;
    private BleGattCallback mGattCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;//通知
    /**
     * Null until discovery or the lazy lookup in the write methods finds a writable
     * characteristic; the write loops also treat null as the signal to abort.
     */
    private BluetoothGattCharacteristic writeCharacteristic;//写入
    private String SERVICES_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    /**
     * Preferred write and notify UUIDs. onServicesDiscovered takes a characteristic with a
     * different UUID just the same, so there the match only changes the log text;
     * getFeasycomCharacteristic accepts a notify characteristic only when it matches NOTIFY_UUID.
     */
    private String WRITE_UUID = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    private String NOTIFY_UUID = "49535343-1e4D-4bd9-ba61-23c647249616";
    /**
     * UUID of the standard Client Characteristic Configuration descriptor, which
     * enableNotification writes to switch server notifications on or off.
     */
    private String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Maximum bytes per characteristic write. The default of 20 fits the payload of the default
     * 23-byte ATT MTU. The constructor replaces it with the record's getBle() value, and
     * setBlePack can change it later.
     */
    private int SINGLE_SIZE = 20;
    /**
     * Receive buffer shared between the GATT callback thread, which appends notifications, and
     * query threads, which reset and read it. Every access shown here holds lock.
     */
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    /**
     * Monitor for byteArrayOutputStream; onCharacteristicChanged calls notifyAll on it to wake
     * query threads blocked in lock.wait.
     */
    private final Object lock = new Object();

    private PrinterDevices mPrinterDevices = null;

    /**
     * A null printerDevices leaves every field unset, and openPort then fails on the null context.
     * Callers must pass a filled record.
     */
    public BleBlueToothPort(PrinterDevices printerDevices) {
        if (printerDevices != null) {
            mPrinterDevices = printerDevices;
            context = printerDevices.getContext();
            id = printerDevices.getId();
            mac = printerDevices.getMacAddress();
            command = printerDevices.getCommand();
            callbackListener = printerDevices.getCallbackListener();
            SINGLE_SIZE = printerDevices.getBle();
        }
    }

    /**
     * Android delivers these callbacks off the UI thread, so every listener call is posted through
     * UIThreadManager. The callback must stay unblocked, because it also feeds the buffer that the
     * query methods wait on.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private class BleGattCallback extends BluetoothGattCallback {


        /**
         * All handling is posted to the UI thread and happens only when callbackListener is
         * non-null. Without a listener, discoverServices is never called and the port never
         * becomes ready.
         */
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {


            if (callbackListener != null) {
                UIThreadManager.onUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            switch (newState) {
                                case BluetoothProfile.STATE_CONNECTING:
                                    callbackListener.onConnecting();
                                    break;
                                case BluetoothProfile.STATE_CONNECTED:
                                    // Connection success is not reported here. It waits for
                                    // onServicesDiscovered, once characteristics are known.
                                    bluetoothGatt.discoverServices();
                                    break;
                                case BluetoothProfile.STATE_DISCONNECTED:
                                    // closePort runs before onDisconnect, so the listener sees the
                                    // port already released and mPrinterDevices already null.
                                    closePort();
                                    callbackListener.onDisconnect();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // 状态码 8 表示连接超时
                            if (status == 8) {
                                closePort();
                                Log.e(TAG, "Cannot connect device with error status: " + status);
                                callbackListener.onDisconnect();
                            } else {
                                // Any error status other than 8 releases the port and reports a
                                // failure rather than a disconnect.
                                closePort();
                                Log.e(TAG, "Cannot connect device with error status: " + status);
                                callbackListener.onFailure();
                            }
                        }
                    }
                });
            }
        }

        /**
         * Scans every characteristic of every service. Both branches assign whatever they find, so
         * the last NOTIFY characteristic and the last WRITE characteristic in discovery order win.
         * enableNotification is called for each NOTIFY characteristic found. Readiness then
         * depends only on notifyCharacteristic; a missing write characteristic is looked up again
         * on the first write.
         */
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
            for (int i = 0; i < gattServices.size(); i++) {
                BluetoothGattService mGattService = gattServices.get(i);
                List<BluetoothGattCharacteristic> mccList = mGattService.getCharacteristics();
                for (BluetoothGattCharacteristic mgc : mccList) {
                    //特征值的属性
                    int charaProp = mgc.getProperties();
                    //找到notify特征值
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        Log.e(TAG, "发现NOTIFY特征值" + mgc.getUuid().toString());
                        if (mgc.getUuid().toString().equals(NOTIFY_UUID)) {
                            Log.e(TAG, "设置飞易通NOTIFY特征值" + mgc.getUuid().toString());
                            notifyCharacteristic = mgc;
                        } else {
                            Log.e(TAG, "设置其他NOTIFY特征值" + mgc.getUuid().toString());
                            notifyCharacteristic = mgc;
                        }

                        enableNotification(true, notifyCharacteristic);
                    }

                    //找到write特征值
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                        Log.e(TAG, "发现Write特征值" + mgc.getUuid().toString());
                        if (mgc.getUuid().toString().equals(WRITE_UUID)) {
                            Log.e(TAG, "设置飞易通Write特征值" + mgc.getUuid().toString());
                            writeCharacteristic = mgc;
                        } else {
                            Log.e(TAG, "设置其他Write特征值：" + mgc);
                            writeCharacteristic = mgc;
                        }
                    }
                }
            }
            // Example: a service with a notify-only and a write-only characteristic sets both
            // fields and starts the probe thread. A device with no NOTIFY characteristic goes
            // straight to onFailure.
            if (notifyCharacteristic != null) {
                Log.e(TAG, "获取writeCharacteristic成功");
                // Probing can block for up to about six seconds, since each getPrinterStatus waits
                // two. It runs on its own thread so the GATT callback thread stays free to deliver
                // the notifications that end those waits.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (callbackListener != null) {
                            // With no preset command the printer is probed and onCheckCommand
                            // announces it. A preset command is trusted and reported as success at
                            // once.
                            if (command == null) {
                                UIThreadManager.onUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callbackListener.onCheckCommand();
                                    }
                                });
                                // An IOException from the probe ends this thread without any
                                // success or failure callback.
                                try {
                                    checkPrinterCommand();
                                } catch (IOException e) {
                                }
                            } else {
                                setSuccessListen(command);
                            }
                        }
                    }
                }).start();
            } else {
                Log.e(TAG, "获取writeCharacteristic失败");
                setFailureListen();
            }


        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        /**
         * Only logs the outcome. The write loops do not wait for this callback; they pace
         * themselves on the boolean returned by writeCharacteristic.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] rec = characteristic.getValue();
                Log.e(TAG, "已发送:\t" + HexUtils.byte2HexStr(rec));
            } else {
                Log.e(TAG, "Send data failed!");
            }
        }

        /**
         * The value is read once, then the same array goes to the listener on the UI thread and is
         * appended to the shared buffer for any pending query.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            final byte[] rec = characteristic.getValue();
            UIThreadManager.onUIThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackListener != null) {
                        callbackListener.onReceive(rec);
                    }
                }
            });
            Log.e(TAG, "接收到信息" + HexUtils.byte2HexStr(rec));

            // Empty notifications are passed to the listener but neither grow the buffer nor wake
            // waiters.
            if (rec.length > 0) {
                synchronized (lock) {
                    try {
                        byteArrayOutputStream.write(rec);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // notifyAll rather than notify, so every thread waiting on lock re-checks the
                    // buffer; each waiter re-tests its own condition and deadline.
                    lock.notifyAll();
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.e(TAG, "onDescriptorRead" + String.format("%02X", descriptor.getValue()));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.e(TAG, "mtu" + mtu);
        }
    }

    /**
     * Stores the detected command set both on this port and on the device record before onSuccess
     * is posted, so the listener reads the chosen command from the record it receives. Runs on the
     * probe thread when called from checkPrinterCommand.
     */
    private void setSuccessListen(Command command) {
        this.command = command;
        mPrinterDevices.setCommand(command);
        if (callbackListener != null) {
            UIThreadManager.onUIThread(new Runnable() {
                @Override
                public void run() {
                    callbackListener.onSuccess(mPrinterDevices);
                }
            });
        }
    }

    private void setFailureListen() {
        if (callbackListener != null) {
            UIThreadManager.onUIThread(new Runnable() {
                @Override
                public void run() {
                    callbackListener.onFailure();
                }
            });
        }
    }

    /**
     * Tries ESC, then CPCL, then TSC, and stops at the first that gets any reply. getPrinterStatus
     * returns -1 only when no bytes arrived, so even an error status counts as support. Example:
     * silence for ESC, then a byte for CPCL, reports CPCL after about two seconds. Three silences
     * report failure after about six.
     */
    private void checkPrinterCommand() throws IOException {
        //依次查询打印机可用的指令集
        int status = getPrinterStatus(Command.ESC);
        if (status == -1) {
            status = getPrinterStatus(Command.CPCL);
            if (status == -1) {
                status = getPrinterStatus(Command.TSC);
                if (status == -1) {
                    setFailureListen();
                } else {
                    setSuccessListen(Command.TSC);
                }
            } else {
                setSuccessListen(Command.CPCL);
            }
        } else {
            setSuccessListen(Command.ESC);
        }
    }

    /**
     * Lazy lookup used by the write methods. A notify characteristic is taken only on an exact
     * NOTIFY_UUID match, and notifications are not enabled here. The first WRITE characteristic
     * seen across all services is kept and never overwritten.
     */
    private void getFeasycomCharacteristic(BluetoothGattService mGattService) {
        List<BluetoothGattCharacteristic> mccList = mGattService.getCharacteristics();
        for (BluetoothGattCharacteristic mgc : mccList) {
            int charaProp = mgc.getProperties();

            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                Log.e(TAG, "发现NOTIFY特征值" + mgc.getUuid().toString());
                if (mgc.getUuid().toString().equals(NOTIFY_UUID)) {
                    notifyCharacteristic = mgc;
                } else {
                    Log.e(TAG, "getFeasycomCharacteristic: 1");
                    Log.e(TAG, "getFeasycomCharacteristic: 2");
                }
            }
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                Log.e(TAG, "发现Write Without Response特征值" + mgc.getUuid().toString());
                if (writeCharacteristic == null) {
                    Log.e(TAG, "setCharacteristic: ");
                    writeCharacteristic = mgc;
                }
            }
        }
        // Fallback when this service has no WRITE characteristic and none was kept: the last
        // WRITE_NO_RESPONSE characteristic in the service wins. Once it is set, later services
        // called in the same pass change nothing.
        if (writeCharacteristic == null) {
            List<BluetoothGattCharacteristic> characteristicList = mGattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                Log.e(TAG, "发现Witer特征值" + characteristic.getUuid().toString());
                int charaProp = characteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    Log.e(TAG, "setCharacteristic: ");
                    writeCharacteristic = characteristic;
                }
            }
        }
    }

    /**
     * Returns false if there is no GATT client, the local subscription fails, or the
     * characteristic has no client configuration descriptor; otherwise returns whether the
     * descriptor write was started.
     */
    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic notifyCharacteristic) {
        if (bluetoothGatt == null || notifyCharacteristic == null) {
            return false;
        }
        // The local subscription only routes notifications to this client. The peripheral starts
        // sending them only after the descriptor write below.
        if (!bluetoothGatt.setCharacteristicNotification(notifyCharacteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor clientConfig = notifyCharacteristic.getDescriptor(
                UUID.fromString(CLIENT_CONFIG_UUID));
        if (clientConfig == null) {
            return false;
        }

        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return bluetoothGatt.writeDescriptor(clientConfig);
    }

    /**
     * Reports onConnecting, checks for BLE support and an enabled adapter, then starts
     * connectGatt. The real outcome arrives later through the listener, and every path that
     * returns gives false. A missing or disabled adapter posts onFailure and then throws a
     * RuntimeException to the caller.
     */
    @Override
    public boolean openPort() {
        UIThreadManager.onUIThread(new Runnable() {
            @Override
            public void run() {
                if (callbackListener != null) {
                    callbackListener.onConnecting();
                }
            }
        });

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            UIThreadManager.onUIThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackListener != null) {
                        callbackListener.onFailure();
                    }
                }
            });
            return false;
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            UIThreadManager.onUIThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackListener != null) {
                        callbackListener.onFailure();
                    }
                }
            });
            throw new RuntimeException("The device does not support Bluetooth！");
        } else {
            // getRemoteDevice throws IllegalArgumentException when mac is not a valid Bluetooth
            // address.
            mDevice = bluetoothAdapter.getRemoteDevice(mac);
            mPrinterDevices.setBlueName(mDevice.getName());
            if (mDevice == null) {
                UIThreadManager.onUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callbackListener != null) {
                            callbackListener.onFailure();
                        }
                    }
                });
            }
            // Each openPort creates a new callback object and a new GATT client; autoConnect is
            // false, so Android makes one direct connection attempt.
            mGattCallback = new BleGattCallback();
            // From API 23 the LE transport is requested explicitly, so a dual-mode printer is
            // reached over LE rather than classic Bluetooth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bluetoothGatt = mDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = mDevice.connectGatt(context, false, mGattCallback);
            }
        }
        return false;
    }

    /**
     * Changes only this port's field. The device record keeps its old command until
     * setSuccessListen runs.
     */
    @Override
    public void setCommand(Command command) {
        this.command = command;
    }

    @Override
    public PrinterDevices getPrinterDevices() {
        return mPrinterDevices;
    }

    @Override
    public Command getCommand() {
        return this.command;
    }

    /**
     * Takes effect on the next write; a write in progress has already split its data with the old
     * size.
     */
    @Override
    public void setBlePack(int pack) {
        synchronized (lock) {
            this.SINGLE_SIZE = pack;
        }
    }


    /**
     * Lazily finds a write characteristic if discovery left none, splits data into SINGLE_SIZE
     * chunks and sends them in order. A refused chunk is retried after 15 ms with no retry limit.
     * The loop ends only when all chunks are accepted or closePort nulls writeCharacteristic.
     * Returns true only when the accepted byte count equals data.length.
     */
    @Override
    public boolean writeDataImmediately(byte[] data) throws IOException {
        if (writeCharacteristic == null) {
            Log.e(TAG, "读写特征值为空,尝试获取特征值");
            List<BluetoothGattService> gattServices = getSupportedGattServices();
            if (gattServices != null) {
                for (int i = 0; i < gattServices.size(); i++) {
                    getFeasycomCharacteristic(gattServices.get(i));
                }
            }
        }

        if (writeCharacteristic == null) {//还为空
            return false;
        }

        int offset = 0;

        // Chunks must fit the characteristic's payload size, which is why SINGLE_SIZE can be tuned
        // per printer.
        List<byte[]> lb = SDKUtils.getListByteArray(data, SINGLE_SIZE);

        int i = 0;
        while (i < lb.size()) {
            writeCharacteristic.setValue(lb.get(i));
            // Android returns false when it cannot queue the write, commonly while the previous
            // write is still outstanding. That case keeps i unchanged, so the same chunk is sent
            // again.
            boolean result = bluetoothGatt.writeCharacteristic(writeCharacteristic);
            Log.e(TAG, "send result" + result);
            if (result) {
                offset = offset + lb.get(i).length;
                i++;
            } else {
                // 发送失败，稍后重发同一包
                Log.e(TAG, "send error");
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // closePort on another thread sets this to null. Breaking here leaves offset short, so
            // the method returns false.
            if (writeCharacteristic == null) {
                Log.e(TAG, "Interrupt transmission");
                break;
            }

        }
        lb.clear();
        // Example: if two of three chunks were accepted before the interrupt, offset is their
        // summed length, which is less than data.length, so the result is false.
        if (offset == data.length) {
            Log.e(TAG, "send success");
            return true;
        }

        return false;
    }


    /**
     * Return values of the individual writes are ignored. A page that fails to send does not stop
     * the job or change the result.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean writePDFToEsc(File file, int width) throws Exception {
        // A null render result returns false before anything is sent.
        Bitmap[] bitmaps = PDFUtils.PDFToBitmap(file, width);
        if (bitmaps == null) {
            return false;
        }
        // Each page is rendered to ESC raster data and sent in order, then the paper is fed and
        // cut and the printer reset; the method returns true when there was a page.
        for (int k = 0; k < bitmaps.length; k++) {
            byte[] data = PDFUtils.drawEscPDF(bitmaps[k]);
            writeDataImmediately(data);
        }
        byte[] feedCutReset = {
                0x0a, 0x1d, 0x56, 0x42, 0x00, 0x1b, 0x40
        };
        writeDataImmediately(feedCutReset);

        // An empty page array still sends the feed, cut and reset bytes, but returns false.
        return bitmaps.length > 0;
    }

    /**
     * Builds one TSC job per label: SIZE, SET CUTTER, GAP, CLS, raster data and PRINT 1. With a
     * positive gap, or a cutHeight of 0, each PDF page becomes one label with the given gap.
     * Otherwise each page is sliced into cutHeight-pixel strips printed gap-free. Returns true
     * after the last label; an empty page array returns false.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean writePDFToTsc(File file, int printWidth, int gap, boolean cut, boolean dpi200, boolean compression, int cutHeight) throws Exception {
        if (file == null) {
            throw new Exception("File cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(printWidth))) {
            throw new Exception("printWidth cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(gap))) {
            throw new Exception("gap cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(cutHeight))) {
            throw new Exception("cutHeight cannot be empty");
        }
        Bitmap[] bitmaps = PDFUtils.PDFToBitmap(file, printWidth);
        if (bitmaps == null) {
            return false;
        }
        // Example: gap 2 with cutHeight 300 prints whole pages. Gap 0 with cutHeight 0 prints
        // whole pages. Gap 0 with cutHeight 300 prints strips.
        if (gap > 0 | cutHeight == 0) {
            for (int i = 0; i < bitmaps.length; i++) {
                // Converts pixels to millimetres at 8 dots/mm when dpi200 is set, otherwise 12
                // dots/mm, using integer division. Example: a width of 580 px gives 72 mm at 8 and
                // 48 mm at 12, with the remainder dropped.
                String size = "\r\nSIZE " + bitmaps[i].getWidth() / (dpi200 ? 8 : 12) + " mm," + bitmaps[i].getHeight() / (dpi200 ? 8 : 12) + " mm\r\n";
                // The commands are ASCII, and GB18030 encodes ASCII characters as the same single
                // bytes.
                writeDataImmediately(size.getBytes("GB18030"));
                String GAP = "GAP " + gap + " mm,0 mm\r\n";
                // The cutter is enabled only on the final label, so with cut set a multi-page job
                // is cut once at its end.
                if (cut && i == bitmaps.length - 1) {
                    writeDataImmediately("SET CUTTER 1\r\n".getBytes("GB18030"));
                } else {
                    writeDataImmediately("SET CUTTER OFF\r\n".getBytes("GB18030"));
                }

                writeDataImmediately(GAP.getBytes("GB18030"));
                String cls = "CLS\r\n";
                writeDataImmediately(cls.getBytes("GB18030"));
                // compression chooses which PDFUtils encoder builds the raster bytes for the
                // label; the surrounding commands are identical either way.
                if (compression) {

                    byte[] data = PDFUtils.drawTscPDFLib(bitmaps[i]);
                    writeDataImmediately(data);
                } else {
                    byte[] data = PDFUtils.drawTscPDF(bitmaps[i]);
                    writeDataImmediately(data);
                }
                String print = "\r\nPRINT 1\r\n";
                writeDataImmediately(print.getBytes("GB18030"));
                if (i == bitmaps.length - 1) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < bitmaps.length; i++) {
                // Each strip becomes its own SIZE block, so the label height follows the strip
                // height; the last strip of a page may be shorter.
                List<Bitmap> mlist = ImageCrop(bitmaps[i], cutHeight);
                for (int j = 0; j < mlist.size(); j++) {
                    String size = "\r\nSIZE " + mlist.get(j).getWidth() / (dpi200 ? 8 : 12) + " mm," + mlist.get(j).getHeight() / (dpi200 ? 8 : 12) + " mm\r\n";
                    writeDataImmediately(size.getBytes("GB18030"));
                    String GAP = "GAP 0 mm,0 mm\r\n";
                    // With cut set, only the last strip of the last page enables the cutter.
                    if (cut && j == mlist.size() - 1 && i == bitmaps.length - 1) {
                        writeDataImmediately("SET CUTTER 1\r\n".getBytes("GB18030"));
                    } else {
                        writeDataImmediately("SET CUTTER OFF\r\n".getBytes("GB18030"));
                    }
                    writeDataImmediately(GAP.getBytes("GB18030"));
                    String cls = "CLS\r\n";
                    writeDataImmediately(cls.getBytes("GB18030"));
                    if (compression) {
                        byte[] data = PDFUtils.drawTscPDFLib(mlist.get(j));
                        writeDataImmediately(data);
                    } else {
                        byte[] data = PDFUtils.drawTscPDF(mlist.get(j));
                        writeDataImmediately(data);
                    }
                    String print = "\r\nPRINT 1\r\n";
                    writeDataImmediately(print.getBytes("GB18030"));
                }
                if (i == bitmaps.length - 1) {
                    mlist.clear();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scales the bitmap to printWidth rounded up to a multiple of 8 pixels and keeps the aspect
     * ratio. Each strip is then sent as a gap-free TSC label, and the result is true once the last
     * strip is sent. Example: printWidth 570 and a 1000x500 image give w = (577 / 8) * 8 = 576 and
     * h = 500 * 576 / 1000 = 288.
     */
    @Override
    public boolean writeBitmapToTsc(Bitmap mBitmap, int printWidth, boolean cut, boolean dpi200, boolean compression, int cutHeight) throws Exception {
        if (mBitmap == null) {
            throw new Exception("Bitmap cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(printWidth))) {
            throw new Exception("printWidth cannot be empty");
        }
        if (TextUtils.isEmpty(String.valueOf(cutHeight))) {
            throw new Exception("cutHeight cannot be empty");
        }
        if (mBitmap != null) {
            // Rounding up to whole bytes keeps each raster row a multiple of 8 dots; a printWidth
            // already divisible by 8 is unchanged.
            int w = ((printWidth + 7) / 8) * 8;
            int h = mBitmap.getHeight() * w / mBitmap.getWidth();
            Log.d("BMP", "bmp.getWidth() " + mBitmap.getWidth());
            Bitmap resizeBmp = GpUtils.resizeImage(mBitmap, w, h);

            // A cut height of 0 prints the image whole, as in writePDFToTsc.
            List<Bitmap> mlist = cutHeight == 0 ? Collections.singletonList(resizeBmp) : ImageCrop(resizeBmp, cutHeight);
            // A cutHeight of 300 on the 288-pixel example yields one strip of 288 rows, since
            // ImageCrop adds the remainder as the only strip.
            for (int j = 0; j < mlist.size(); j++) {
                String size = "\r\nSIZE " + mlist.get(j).getWidth() / (dpi200 ? 8 : 12) + " mm," + mlist.get(j).getHeight() / (dpi200 ? 8 : 12) + " mm\r\n";
                writeDataImmediately(size.getBytes("GB18030"));
                String gap = "GAP 0 mm,0 mm\r\n";
                writeDataImmediately(gap.getBytes("GB18030"));

                // With cut set, only the final strip enables the cutter; earlier strips feed on
                // without cutting.
                if (cut && j == mlist.size() - 1) {
                    writeDataImmediately("SET CUTTER 1\r\n".getBytes("GB18030"));
                } else {
                    writeDataImmediately("SET CUTTER OFF\r\n".getBytes("GB18030"));
                }

                String cls = "CLS\r\n";
                writeDataImmediately(cls.getBytes("GB18030"));

                byte[] data = compression ? PDFUtils.drawTscPDFLib(mlist.get(j)) : PDFUtils.drawTscPDF(mlist.get(j));
                writeDataImmediately(data);
                String print = "\r\nPRINT 1\r\n";
                writeDataImmediately(print.getBytes("GB18030"));
                if (j == mlist.size() - 1) {
                    return true;
                }
            }
        }
        return false;

    }


    /**
     * Returns full strips of photoheight rows from the top, then one shorter strip for any
     * remainder. photoheight must be positive, since zero makes the modulo throw
     * ArithmeticException. Example: height 1000 and photoheight 300 give strips starting at 0, 300
     * and 600, plus a 100-row strip at 900, four in all.
     */
    public static List<Bitmap> ImageCrop(Bitmap bitmap, int photoheight) {
        List<Bitmap> list = new ArrayList<>();// 存放剪切后的位图
        int last = bitmap.getHeight() % photoheight; // 对bitmap求余
        for (int i = 0; i < bitmap.getHeight() - bitmap.getHeight() % photoheight; i += photoheight) {
            list.add(cutBitmap(bitmap, i, photoheight));
        }

        if (last > 0) {
            Bitmap cp = cutBitmap(bitmap, bitmap.getHeight() - bitmap.getHeight() % photoheight, bitmap.getHeight() % photoheight);
            list.add(cp);
        }

        return list;
    }

    /**
     * Copies the full-width rows y to y + height - 1. Bitmap.createBitmap throws
     * IllegalArgumentException if that range goes past the bitmap's height.
     */
    public static Bitmap cutBitmap(Bitmap bitmap, int y, int height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Log.e(String.valueOf(w), String.valueOf(h));
        return Bitmap.createBitmap(bitmap, 0, y, w, height, null, false);

    }


    /**
     * Clears the buffer, sends the status query for the given command set, and waits up to two
     * seconds for a reply. Only the first reply byte is decoded. Returns -1 for a null command or
     * no reply; otherwise a fixed code from ordered bit tests where the first match wins, or else
     * the raw byte as 0 to 255.
     */
    @Override
    public int getPrinterStatus(Command command) throws IOException {
        if (command == null) {
            return -1;
        }
        // Stale notification bytes would otherwise be read as this query's reply, so the buffer is
        // emptied before the request goes out.
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }
        switch (command) {
            case ESC:
                byte[] esc = new byte[]{0x10, 0x04, 0x02};
                writeDataImmediately(esc);
                break;
            case TSC:
                byte[] tsc = new byte[]{0x1b, 0x21, 0x3f, 0x0d, 0x0a};
                writeDataImmediately(tsc);
                break;
            case CPCL:
                byte[] cpcl = new byte[]{0x1b, 0x68};
                writeDataImmediately(cpcl);
                break;
        }

        // The two-second deadline starts after the write returns, so time spent retrying chunks
        // does not count against it.
        long endTime = SystemClock.uptimeMillis() + 2000;

        byte[] recv = new byte[1];
        int len = 0;

        // With no write characteristic nothing could be sent, so this branch only sleeps out the
        // deadline; len stays 0 and the result is -1.
        if (writeCharacteristic == null) {
            while (len <= 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                if (endTime <= SystemClock.uptimeMillis()) {
                    break;
                }
            }
        } else {
            synchronized (lock) {
                // Waits in slices of at most 500 ms and re-checks the deadline each time.
                // notifyAll from the callback ends the wait as soon as any byte arrives, and the
                // loop guards against spurious wakeups.
                while (byteArrayOutputStream.size() == 0) {
                    if (endTime > SystemClock.uptimeMillis()) {
                        try {
                            lock.wait(500);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        break;
                    }
                }

                // The whole buffer is copied, but the decoding below looks only at its first byte.
                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    len = byteArrayOutputStream.size();
                    recv = byteArrayOutputStream.toByteArray();
                }
            }
            LogUtils.e("status" + len);
        }

        if (len > 0) {
            switch (command) {
                case ESC:
                    // Example: a reply of 0x24 has both 0x20 and 0x04 set; the 0x20 test comes
                    // first, so the result is -2.
                    if (recv[0] == 0x12) {
                        return 0;
                    } else if ((recv[0] & 0x20) > 0) {
                        return -2;
                    } else if ((recv[0] & 0x04) > 0) {
                        return -3;
                    } else if ((recv[0] & 0x40) > 0) {
                        return -4;
                    }

                    return recv[0] & 0xFF;
                case TSC:
                    // Example: a reply of 0x05 fails the 0x20 test and matches 0x04, giving -2,
                    // because earlier tests take precedence over later ones.
                    if (recv[0] == 0x00) {
                        return 0;
                    } else if ((recv[0] & 0x20) > 0) {
                        return 1;
                    } else if ((recv[0] & 0x04) > 0) {
                        return -2;
                    } else if ((recv[0] & 0x01) > 0) {
                        return -3;
                    } else if ((recv[0] & 0x80) > 0) {
                        return -4;
                    } else if ((recv[0] & 0x02) > 0) {
                        return -5;
                    } else if ((recv[0] & 0x03) > 0) {
                        return -6;
                    } else if ((recv[0] & 0x05) > 0) {
                        return -7;
                    } else if ((recv[0] & 0x08) > 0) {
                        return -8;
                    } else if ((recv[0] & 0x09) > 0) {
                        return -9;
                    } else if ((recv[0] & 0x0a) > 0) {
                        return -10;
                    } else if ((recv[0] & 0x0b) > 0) {
                        return -11;
                    } else if ((recv[0] & 0x0c) > 0) {
                        return -12;
                    } else if ((recv[0] & 0x0d) > 0) {
                        return -13;
                    } else if ((recv[0] & 0x10) > 0) {
                        return -14;
                    }
                    return recv[0] & 0xFF;
                case CPCL:
                    // Any odd byte returns 1 through the bit-0 test, so only exact even values
                    // reach the equality checks. Example: 0x03 gives 1, 0x06 gives -4, and 0x08
                    // falls through to 8.
                    if (recv[0] == 0x00) {
                        return 0;
                    } else if ((recv[0] & 0x01) > 0) {
                        return 1;
                    } else if (recv[0] == 0x02) {
                        return -2;
                    } else if (recv[0] == 0x04) {
                        return -3;
                    } else if (recv[0] == 0x06) {
                        return -4;
                    }
                    return recv[0] & 0xFF;
            }
            return recv[0] & 0xFF;
        }
        return -1;
    }


    /**
     * Same clear, send and wait pattern as getPrinterStatus, with the same two-second limit. A
     * first reply byte from 0x31 to 0x35 maps to 1 to 5. Any other byte, or no reply, gives -1.
     */
    @Override
    public int getPower() throws IOException {
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }
        byte[] esc = new byte[]{0x1f, 0x1b, 0x1f, (byte) 0xA8, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x77};
        writeDataImmediately(esc);

        long endTime = SystemClock.uptimeMillis() + 2000;

        byte[] recv = new byte[1];
        int len = 0;

        if (writeCharacteristic == null) {
            while (len <= 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                if (endTime <= SystemClock.uptimeMillis()) {
                    break;
                }
            }
        } else {
            synchronized (lock) {
                while (byteArrayOutputStream.size() == 0) {
                    if (endTime > SystemClock.uptimeMillis()) {
                        try {
                            lock.wait(500);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        break;
                    }
                }

                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    len = byteArrayOutputStream.size();
                    recv = byteArrayOutputStream.toByteArray();
                }
            }
            LogUtils.e("status" + len);
        }

        if (len > 0) {
            if (recv[0] == 0x31) {
                return 1;
            } else if (recv[0] == 0x32) {
                return 2;
            } else if (recv[0] == 0x33) {
                return 3;
            } else if (recv[0] == 0x34) {
                return 4;
            } else if (recv[0] == 0x35) {
                return 5;
            }
        }

        return -1;
    }

    /**
     * Sends the model query for the command set and decodes the collected bytes with Java's
     * default charset, which is UTF-8 on Android. A null command returns an empty string before
     * anything is sent.
     */
    @Override
    public String getPrinterModel(Command command) throws IOException {
        if (command == null) {
            return "";
        }
        synchronized (lock) {
            if (byteArrayOutputStream.size() > 0) {
                byteArrayOutputStream.reset();
            }
        }

        switch (command) {
            case ESC:
                byte[] esc = new byte[]{0x1d, 0x49, 0x43};
                writeDataImmediately(esc);
                break;
            case TSC:
                byte[] tsc = new byte[]{0x7e, 0x21, 0x54, 0x0d, 0x0a};
                writeDataImmediately(tsc);
                break;
            case CPCL:
                byte[] cpcl = new byte[]{0x1b, 0x76};
                writeDataImmediately(cpcl);
                break;
        }

        long endTime = SystemClock.uptimeMillis() + 2000;

        byte[] recv = new byte[32];
        int len = 0;

        if (writeCharacteristic == null) {
            while (len <= 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                if (endTime <= SystemClock.uptimeMillis()) {
                    break;
                }
            }
        } else {
            synchronized (lock) {
                // Unlike the status query, this loop does not stop when bytes arrive. It always
                // waits until the two-second deadline, so every notification received in that
                // window ends up in the result.
                while (true) {
                    if (endTime > SystemClock.uptimeMillis()) {
                        try {
                            lock.wait(500);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        break;
                    }
                }

                if (byteArrayOutputStream != null && byteArrayOutputStream.size() > 0) {
                    len = byteArrayOutputStream.size();
                    recv = byteArrayOutputStream.toByteArray();
                }
            }
            LogUtils.e("status" + len);
        }

        if (recv.length > 0) {
            return new String(recv);
        }

        return null;
    }

    /**
     * Same chunked send as the byte-array overload, but it retries a refused chunk after 30 ms.
     * The caller's vector is emptied after the loop, whether or not every chunk was sent.
     */
    @Override
    public boolean writeDataImmediately(final Vector<Byte> sendData) throws IOException {
        if (writeCharacteristic == null) {
            Log.e(TAG, "读写特征值为空,尝试获取特征值");
            List<BluetoothGattService> gattServices = getSupportedGattServices();
            if (gattServices != null) {
                for (int i = 0; i < gattServices.size(); i++) {
                    getFeasycomCharacteristic(gattServices.get(i));
                }
            }
        }
        if (writeCharacteristic == null) {//还为空
            return false;
        }
        int offset = 0;

        byte[] bys = SDKUtils.convertVectorByteToBytes(sendData);
        List<byte[]> lb = SDKUtils.getListByteArray(bys, SINGLE_SIZE);

        int i = 0;
        while (i < lb.size()) {
            writeCharacteristic.setValue(lb.get(i));
            boolean result = bluetoothGatt.writeCharacteristic(writeCharacteristic);
            Log.e(TAG, "send result" + result);
            if (result) {
                offset = offset + lb.get(i).length;
                i++;
            } else {
                // 发送失败，稍后重发同一包
                Log.e(TAG, "send error");
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (writeCharacteristic == null) {
                Log.e(TAG, "Interrupt transmission");
                break;
            }
        }
        sendData.clear();
        lb.clear();
        if (offset == bys.length) {
            Log.e(TAG, "send success");
            return true;
        }
        return false;
    }

    /**
     * Null until openPort has created the GATT client; otherwise returns the services known from
     * discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    /**
     * Delegates to PortManager. Replies on this port arrive as notifications and are gathered in
     * byteArrayOutputStream by the query methods.
     */
    @Override
    public int readData(byte[] bytes) throws IOException {
        return super.readData(bytes);
    }

    /**
     * Synchronized on the port object, not on lock. Nulling writeCharacteristic makes any write
     * loop on another thread stop at its next check. Clearing mPrinterDevices drops the record,
     * and disconnect then close releases the GATT client. Always returns true.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public synchronized boolean closePort() {
        Log.e(TAG, "closePort BLE_BLUETooth");
        this.mPrinterDevices = null;
        writeCharacteristic = null;
        if (this.bluetoothGatt != null) {
            this.bluetoothGatt.disconnect();
            this.bluetoothGatt.close();
        }
        return true;
    }
}
