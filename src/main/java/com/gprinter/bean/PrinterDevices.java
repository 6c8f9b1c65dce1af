/*
 * Carries what a port needs to reach one printer and what connecting learns about it: context,
 * address, listener, command set, BLE packet size and device name.
 */
package com.gprinter.bean;

import android.content.Context;

import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;

/**
 * The printer an app connects to; a null command asks the port to detect it.
 */
public class PrinterDevices {
    private Context context;
    private int id;
    private String macAddress;
    /**
     * Null makes the port detect the set on connect; after onSuccess the detected set can be read
     * here.
     */
    private Command command;
    private CallbackListener callbackListener;
    /**
     * Bytes per BLE write; at 20, 45 bytes go out as 20, 20 and 5.
     */
    private int ble = 20;
    /**
     * Filled in on connect with the device's Bluetooth name.
     */
    private String blueName;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public CallbackListener getCallbackListener() {
        return callbackListener;
    }

    public void setCallbackListener(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    public int getBle() {
        return ble;
    }

    public void setBle(int ble) {
        this.ble = ble;
    }

    public String getBlueName() {
        return blueName;
    }

    public void setBlueName(String blueName) {
        this.blueName = blueName;
    }
}
