package com.mitara.payload;

import com.mitara.bean.PrinterDevices;
import com.mitara.io.BluetoothPrinterPort;
import com.mitara.io.PortManager;

// Holds the one printer port; the port reports its outcome to the devices' listener.
public class Printer {

    private static PortManager portManager = null;

    public static void connect(PrinterDevices devices) {
        close();
        final PortManager port = new BluetoothPrinterPort(devices);
        portManager = port;
        // openPort blocks on socket.connect, so it runs off the caller's thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                port.openPort();
            }
        }).start();
    }

    public static void close() {
        if (portManager != null) {
            portManager.closePort();
            portManager = null;
        }
    }

    public static boolean getConnectState() {
        return portManager != null && portManager.getConnectStatus();
    }

    public static PortManager getPortManager() {
        return portManager;
    }
}
