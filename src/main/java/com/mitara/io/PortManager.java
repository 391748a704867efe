/*
 * Declares what every printer connection offers. It opens and closes the connection, reports
 * whether it is connected, writes raw bytes from an array or a Vector, and reads into a caller's
 * buffer. It also queries the printer for status, model, power, key and UUID. Subclasses fill the
 * two protected streams when the port opens. Status and model take the command language because
 * the printer's reply format depends on it.
 */
package com.mitara.io;

import com.mitara.bean.PrinterDevices;

import helper.PrinterCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

// One open connection to a printer; Printer holds the current one.
public abstract class PortManager {

    protected InputStream inputStream;

    protected OutputStream outputStream;

    public abstract boolean openPort();

    public abstract boolean closePort();

    public abstract boolean getConnectStatus();

    public abstract PrinterDevices getPrinterDevices();

    public abstract PrinterCommand getCommand();

    public abstract void setCommand(PrinterCommand command);

    public abstract boolean writeDataImmediately(byte[] data) throws IOException;

    public abstract boolean writeDataImmediatelyVector(Vector<Byte> data) throws IOException;

    public abstract int readData(byte[] buffer) throws IOException;

    /**
     * Returns one status value. ModuleTest expects ZPL ~HS flags folded into bits, and -1 for a
     * reply that is not two such lines.
     */
    public abstract int getPrinterStatus(PrinterCommand command) throws IOException;

    public abstract String getPrinterModel(PrinterCommand command) throws IOException;

    public abstract int getPower() throws IOException;

    public abstract byte[] getKey() throws IOException;

    public abstract byte[] getUuid() throws IOException;
}
