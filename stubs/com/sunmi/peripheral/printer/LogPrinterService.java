/*
 * Stand-in for the Sunmi printer SDK (see InnerPrinterManager): the printer itself, which writes
 * each job to the Android log under "SunmiPrinter" and reports success. Raw bytes are logged as
 * hex, text as it is.
 */
package com.sunmi.peripheral.printer;

import android.util.Log;

final class LogPrinterService implements SunmiPrinterService {

    static final String TAG = "SunmiPrinter";

    @Override
    public void printerInit(InnerResultCallback callback) {
        done("init", callback);
    }

    @Override
    public void sendRAWData(byte[] data, InnerResultCallback callback) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        done("raw " + hex, callback);
    }

    @Override
    public void printOriginalText(String text, InnerResultCallback callback) {
        done("text " + text, callback);
    }

    @Override
    public void lineWrap(int lines, InnerResultCallback callback) {
        done("lineWrap " + lines, callback);
    }

    @Override
    public void cutPaper(InnerResultCallback callback) {
        done("cut", callback);
    }

    private static void done(String job, InnerResultCallback callback) {
        Log.i(TAG, job);
        if (callback != null) {
            callback.onRunResult(true);
        }
    }
}
