/*
 * Prints on a Sunmi device's built-in printer through its vendor service, binding that service for
 * one call and unbinding in a finally block. Both print methods check the context, service package
 * and input, then bind. They wait up to 10 s for onConnected, send the job, wait up to 15 s for a
 * result callback and rethrow any stored error. The callbacks and the waiting caller share two
 * latches, an AtomicReference for the error and a one-element array holding the service. Each call
 * therefore blocks its thread for up to about 25 s.
 */
package site.ongi.hardware;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sunmi inner printer.
 * Requires {@code woyou.aidlservice.jiuiv5}.
 */
public final class SunmiInnerPrinterHelper {

    /**
     * Package looked up by isAvailable; without it both print methods throw before binding.
     */
    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    /**
     * Extra line feeds that printPlainText adds after the text, before cutting.
     */
    private static final int POST_PRINT_LINE_WRAP = 8;

    private SunmiInnerPrinterHelper() {}

    /**
     * False for a null context or when the service package is not installed.
     */
    public static boolean isAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Print raw ESC/POS bytes via Sunmi inner printer service.
     * Binds/unbinds the service for this call only (no app-lifetime bind).
     */
    public static void printRawEscPos(Context context, byte[] data) throws Exception {
        if (context == null) {
            throw new IllegalStateException("no_context");
        }
        if (!isAvailable(context)) {
            throw new IllegalStateException("sunmi_printer_unavailable");
        }
        if (data == null || data.length == 0) {
            throw new IllegalStateException("empty_print_data");
        }

        // connectLatch opens on connect, or on a disconnect before connect. printLatch opens on
        // the first result callback or on any disconnect.
        final CountDownLatch connectLatch = new CountDownLatch(1);
        final CountDownLatch printLatch = new CountDownLatch(1);
        final AtomicReference<Exception> error = new AtomicReference<>();
        // A one-element array so the anonymous callback can store the service for the enclosing
        // method.
        final SunmiPrinterService[] serviceRef = new SunmiPrinterService[1];

        InnerPrinterCallback innerCallback = new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                serviceRef[0] = service;
                connectLatch.countDown();
            }

            @Override
            protected void onDisconnected() {
                // A disconnect before connecting records an error and frees the connect wait. A
                // disconnect mid-print records an error only if no print error was stored first.
                // printLatch is counted down either way, so the print wait does not run to its
                // timeout.
                if (serviceRef[0] == null) {
                    error.set(new IllegalStateException("sunmi_service_disconnected"));
                    connectLatch.countDown();
                } else if (printLatch.getCount() > 0) {
                    error.compareAndSet(null, new IllegalStateException("sunmi_service_disconnected"));
                }
                printLatch.countDown();
            }
        };

        boolean bound;
        try {
            // Binding uses the application context, the same one passed to unBindService in
            // finally.
            bound = InnerPrinterManager.getInstance().bindService(context.getApplicationContext(), innerCallback);
        } catch (InnerPrinterException e) {
            throw new IllegalStateException("sunmi_bind_failed:" + e.getMessage(), e);
        }
        if (!bound) {
            throw new IllegalStateException("sunmi_bind_failed");
        }

        try {
            // A timeout throws, and the finally block still unbinds.
            if (!connectLatch.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("sunmi_connect_timeout");
            }
            // Rethrows the stored disconnect error, or "sunmi_printer_unavailable" when
            // onConnected delivered no service.
            if (serviceRef[0] == null) {
                Exception err = error.get();
                throw err != null ? err : new IllegalStateException("sunmi_printer_unavailable");
            }
            try {
                // A connected service without printer hardware is reported as unavailable, as is a
                // failing check.
                if (!InnerPrinterManager.getInstance().hasPrinter(serviceRef[0])) {
                    throw new IllegalStateException("sunmi_printer_unavailable");
                }
            } catch (InnerPrinterException e) {
                throw new IllegalStateException("sunmi_printer_unavailable:" + e.getMessage(), e);
            }

            SunmiPrinterService printer = serviceRef[0];
            printer.printerInit(null);
            // The first of onRunResult, onRaiseException or onPrintResult releases printLatch,
            // each recording any failure before counting down; onReturnString is ignored.
            printer.sendRAWData(data, new InnerResultCallback() {
                @Override
                public void onRunResult(boolean isSuccess) {
                    if (!isSuccess) {
                        error.set(new IllegalStateException("sunmi_print_failed"));
                    }
                    printLatch.countDown();
                }

                @Override
                public void onRaiseException(int code, String msg) {
                    error.set(new IllegalStateException("sunmi_" + code + ":" + msg));
                    printLatch.countDown();
                }

                @Override
                public void onPrintResult(int code, String msg) {
                    if (code != 0) {
                        error.set(new IllegalStateException("sunmi_print_" + code + ":" + msg));
                    }
                    printLatch.countDown();
                }

                @Override
                public void onReturnString(String s) {
                    // noop
                }
            });

            // A stored error is rethrown as is; a RemoteException from the service calls is
            // wrapped with a "sunmi_remote:" prefix.
            if (!printLatch.await(15, TimeUnit.SECONDS)) {
                throw new IllegalStateException("sunmi_print_timeout");
            }
            Exception err = error.get();
            if (err != null) {
                throw err;
            }
        } catch (RemoteException e) {
            throw new IllegalStateException("sunmi_remote:" + e.getMessage(), e);
        } finally {
            try {
                InnerPrinterManager.getInstance().unBindService(context.getApplicationContext(), innerCallback);
            } catch (Exception ignored) {
                // noop
            }
        }
    }

    /**
     * Same bind, print and unbind sequence as printRawEscPos, but it sends text and then feeds and
     * cuts. It has no hasPrinter check, and blank or whitespace-only text is rejected.
     */
    public static void printPlainText(Context context, String text) throws Exception {
        if (context == null) {
            throw new IllegalStateException("no_context");
        }
        if (!isAvailable(context)) {
            throw new IllegalStateException("sunmi_printer_unavailable");
        }
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalStateException("empty_print_data");
        }

        // Makes the body end in a newline, e.g. "Total" becomes "Total\n", so the last line is
        // terminated before the feed.
        String body = text.endsWith("\n") ? text : text + "\n";
        final CountDownLatch connectLatch = new CountDownLatch(1);
        final CountDownLatch printLatch = new CountDownLatch(1);
        final AtomicReference<Exception> error = new AtomicReference<>();
        final SunmiPrinterService[] serviceRef = new SunmiPrinterService[1];

        InnerPrinterCallback innerCallback = new InnerPrinterCallback() {
            @Override
            protected void onConnected(SunmiPrinterService service) {
                serviceRef[0] = service;
                connectLatch.countDown();
            }

            @Override
            protected void onDisconnected() {
                if (serviceRef[0] == null) {
                    error.set(new IllegalStateException("sunmi_service_disconnected"));
                    connectLatch.countDown();
                } else if (printLatch.getCount() > 0) {
                    error.compareAndSet(null, new IllegalStateException("sunmi_service_disconnected"));
                }
                printLatch.countDown();
            }
        };

        // A false return means the service was not bound, so there is nothing to unbind yet.
        if (!InnerPrinterManager.getInstance().bindService(context.getApplicationContext(), innerCallback)) {
            throw new IllegalStateException("sunmi_bind_failed");
        }

        try {
            if (!connectLatch.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("sunmi_connect_timeout");
            }
            if (serviceRef[0] == null) {
                Exception err = error.get();
                throw err != null ? err : new IllegalStateException("sunmi_printer_unavailable");
            }
            SunmiPrinterService printer = serviceRef[0];
            printer.printerInit(null);
            printer.printOriginalText(body, new InnerResultCallback() {
                @Override
                public void onRunResult(boolean isSuccess) {
                    if (!isSuccess) {
                        error.set(new IllegalStateException("sunmi_print_failed"));
                    }
                    printLatch.countDown();
                }

                @Override
                public void onRaiseException(int code, String msg) {
                    error.set(new IllegalStateException("sunmi_" + code + ":" + msg));
                    printLatch.countDown();
                }

                @Override
                public void onPrintResult(int code, String msg) {
                    if (code != 0) {
                        error.set(new IllegalStateException("sunmi_print_" + code + ":" + msg));
                    }
                    printLatch.countDown();
                }

                @Override
                public void onReturnString(String s) {
                    // noop
                }
            });
            if (!printLatch.await(15, TimeUnit.SECONDS)) {
                throw new IllegalStateException("sunmi_print_timeout");
            }
            Exception err = error.get();
            if (err != null) {
                throw err;
            }
            // Feed and cut run only after a successful print; a RemoteException here is swallowed
            // so the finished print still counts as success.
            try {
                feedAndCut(printer);
            } catch (RemoteException ignored) {
                // feed/cut failure does not fail the completed print
            }
        } catch (RemoteException e) {
            throw new IllegalStateException("sunmi_remote:" + e.getMessage(), e);
        } finally {
            try {
                InnerPrinterManager.getInstance().unBindService(context.getApplicationContext(), innerCallback);
            } catch (Exception ignored) {
                // noop
            }
        }
    }

    /**
     * Advances POST_PRINT_LINE_WRAP lines, then requests a cut.
     */
    private static void feedAndCut(SunmiPrinterService printer) throws RemoteException {
        printer.lineWrap(POST_PRINT_LINE_WRAP, null);
        printer.cutPaper(null);
    }
}
