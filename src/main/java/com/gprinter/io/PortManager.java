package com.gprinter.io;

import android.graphics.Bitmap;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.Command;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * The port that an app opens to reach a printer; each kind of connection extends it.
 */
public abstract class PortManager {

    public abstract boolean openPort();

    public abstract void setCommand(Command command);

    public abstract PrinterDevices getPrinterDevices();

    public abstract Command getCommand();

    /**
     * Sets the packet size for later writes; at 16, 45 bytes go out as 16, 16 and 13.
     */
    public abstract void setBlePack(int pack);

    public abstract boolean writeDataImmediately(byte[] data) throws IOException;

    /**
     * The BLE port empties the vector once it has been sent.
     */
    public abstract boolean writeDataImmediately(Vector<Byte> sendData) throws IOException;

    public abstract boolean writePDFToEsc(File file, int width) throws Exception;

    public abstract boolean writePDFToTsc(File file, int printWidth, int gap, boolean cut, boolean dpi200, boolean compression, int cutHeight) throws Exception;

    public abstract boolean writeBitmapToTsc(Bitmap mBitmap, int printWidth, boolean cut, boolean dpi200, boolean compression, int cutHeight) throws Exception;

    /**
     * 0 is ready; the BLE port gives -1 for a null command or a set the printer doesn't answer.
     */
    public abstract int getPrinterStatus(Command command) throws IOException;

    /**
     * The BLE port returns level 3 as 3 but level 6 as -1.
     */
    public abstract int getPower() throws IOException;

    /**
     * The BLE port returns an empty string for a null command.
     */
    public abstract String getPrinterModel(Command command) throws IOException;

    /**
     * Reads nothing and returns -1, the value for "no reply"; a port whose replies come as
     * notifications gets them through CallbackListener.onReceive.
     */
    public int readData(byte[] bytes) throws IOException {
        return -1;
    }

    public abstract boolean closePort();
}
