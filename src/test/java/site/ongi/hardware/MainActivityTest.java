/*
 * Starts the app with a network printer already saved in preferences. It checks that the bridge
 * holds the OngiHardware plugin and that a print call reaches the saved printer. The loopback
 * server takes one connection, and the bytes it receives must equal what EscPosPrinterHelper
 * produces for the same HTML.
 */
package site.ongi.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app starts, the bridge holds OngiHardware, and load() restores the saved settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithPluginRegisteredAndRestoresSavedPrinter() throws Exception {
        ServerSocket server = PosApp.localServer();
        Future<byte[]> printed = PosApp.tcpPrinter(server);
        // The host and port are written before PosApp.start. The print can therefore only reach
        // this socket if the plugin's load() reads them back.
        PosApp.prefs().edit()
                .putString("network_printer_host", "127.0.0.1")
                .putInt("network_printer_port", server.getLocalPort())
                .apply();

        PosApp app = PosApp.start();
        assertNotNull(app.activity.getBridge().getPlugin("OngiHardware"));

        JSONObject result = app.call("printOrderSlip", "{\"html\":\"<p>A</p>\"}");
        assertEquals(true, result.getBoolean("success"));
        assertArrayEquals(EscPosPrinterHelper.htmlToEscPosBytes("<p>A</p>"), printed.get(10, TimeUnit.SECONDS));
    }
}
