package com.gprinter.utils;

import com.gprinter.bean.PrinterDevices;

/**
 * Implemented by the app; every call comes on the main thread.
 */
public interface CallbackListener {

    void onConnecting();

    void onCheckCommand();

    /**
     * Gets the port's PrinterDevices with its name and command set filled in.
     */
    void onSuccess(PrinterDevices printerDevices);

    void onReceive(byte[] data);

    void onFailure();

    void onDisconnect();
}
