package com.mitara.utils;

import com.mitara.bean.PrinterDevices;

// Connection events of a port, delivered on the main thread.
public interface CallbackListener {

    void onConnecting();

    void onCheckCommand();

    void onSuccess(PrinterDevices printerDevices);

    void onReceive(byte[] data);

    void onFailure(String message);

    void onDisconnect();
}
