/*
 * Stand-in for the Sunmi printer SDK, which no registry serves. It stands for the device's built-in
 * printer service: binding connects the callback at once to a printer that writes what it is given
 * to the Android log under the tag "SunmiPrinter". Only the members that SunmiInnerPrinterHelper
 * calls are here.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;

public final class InnerPrinterManager {

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private InnerPrinterManager() {}

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (context == null || callback == null) {
            throw new InnerPrinterException("context and callback are required");
        }
        callback.onConnected(new LogPrinterService());
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        // The log printer holds no connection.
    }

    public boolean hasPrinter(SunmiPrinterService service) throws InnerPrinterException {
        return service != null;
    }
}
