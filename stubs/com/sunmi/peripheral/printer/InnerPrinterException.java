/* Stand-in for the Sunmi printer SDK (see InnerPrinterManager): a binding error. */
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {

    public InnerPrinterException(String message) {
        super(message);
    }
}
