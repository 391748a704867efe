/*
 * A mutable bag of one connection's settings. Build writes its fields one call at a time, and each
 * setter returns the builder so the calls chain. Once built, the object is handed to a port. The
 * command language and the Bluetooth name can still be set afterwards, and the listener kept here
 * is where the port reports its connection events.
 */
package com.mitara.bean;

import android.content.Context;

import com.mitara.utils.CallbackListener;

import helper.PrinterCommand;

// The settings of one connection; a Bluetooth connection carries its service UUID in ip.
public class PrinterDevices {

    private Context context;

    private int connMethod;

    private boolean safety;

    private String macAddress;

    private String ip;

    private CallbackListener callbackListener;

    /**
     * Stays null unless setCommand is called. ModuleTest expects a port to fall back to ESC in
     * that case and to keep a command that was set before connecting.
     */
    private PrinterCommand command;

    private String blueName;

    public String getMacAddress() {
        return macAddress;
    }

    public String getIp() {
        return ip;
    }

    public boolean isSafety() {
        return safety;
    }

    public CallbackListener getCallbackListener() {
        return callbackListener;
    }

    public PrinterCommand getCommand() {
        return command;
    }

    public void setCommand(PrinterCommand command) {
        this.command = command;
    }

    public String getBlueName() {
        return blueName;
    }

    public void setBlueName(String blueName) {
        this.blueName = blueName;
    }

    public static class Build {

        /**
         * Created together with the builder, and build returns this very object. Setters called
         * after build therefore still change it, and calling build twice returns the same
         * instance.
         */
        private final PrinterDevices devices = new PrinterDevices();

        public Build setContext(Context context) {
            devices.context = context;
            return this;
        }

        public Build setConnMethod(int connMethod) {
            devices.connMethod = connMethod;
            return this;
        }

        public Build setSafety(boolean safety) {
            devices.safety = safety;
            return this;
        }

        public Build setMacAddress(String macAddress) {
            devices.macAddress = macAddress;
            return this;
        }

        public Build setIp(String ip) {
            devices.ip = ip;
            return this;
        }

        public Build setCallbackListener(CallbackListener callbackListener) {
            devices.callbackListener = callbackListener;
            return this;
        }

        /**
         * Nothing is checked here, so an address or listener that was never set stays null.
         */
        public PrinterDevices build() {
            return devices;
        }
    }
}
