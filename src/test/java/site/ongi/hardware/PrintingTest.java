/*
 * Printing tests that go through the bridge with PosApp and read back what each printer received.
 * Network printers are loopback sockets that collect every byte of one connection. Bluetooth
 * output is read from the shadow socket, and the built-in printer's steps are read from log lines
 * tagged SunmiPrinter. The tests cover the permission flow for listing paired printers, the exact
 * ESC/POS bytes sent, the order in which a printer is chosen, the test print, raw ESC/POS and the
 * HTML-to-text rules.
 */
package site.ongi.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

/** Jobs 7 to 11 and 22: the printers, called through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    /**
     * A one-paragraph slip whose expected bytes come from EscPosPrinterHelper, so the tests
     * compare outputs without spelling them out.
     */
    private static final String SLIP = "<p>주문 1</p>";
    /** The test slip is known by its second line. */
    private static final String TEST_SLIP = "\n테스트 출력";

    private final PosApp app = PosApp.start();

    /**
     * Granted beforehand, because these print calls go through call(), which answers no permission
     * request.
     */
    private static void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** What the last Bluetooth print sent; the socket is fresh for each print. */
    private static byte[] bluetoothPrinted() throws Exception {
        // Fetching the device by the same address yields the socket the last print wrote to. The
        // reset afterwards lets the next read see only the next print.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(socket).getOutputStreamSink().transferTo(out);
        ShadowBluetoothDevice.reset();
        return out.toByteArray();
    }

    /** What the Sunmi stand-in printed as text. */
    private static List<String> sunmiLog() {
        // Each log message is one printer step, for example init, text, lineWrap or cut.
        return ShadowLog.getLogsForTag("SunmiPrinter").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private JSONObject print(String options) {
        return app.call("printOrderSlip", options);
    }

    @Test
    public void sunmiPrinterIsAvailableOnceItsServiceIsInstalled() throws Exception {
        assertFalse(app.call("getSunmiPrinterAvailable", "{}").getBoolean("available"));
        PosApp.install("woyou.aidlservice.jiuiv5");
        assertTrue(app.call("getSunmiPrinterAvailable", "{}").getBoolean("available"));
    }

    @Test
    public void listsPairedPrintersAfterAskingForBluetoothPermission() throws Exception {
        // A LinkedHashSet keeps the bonded order, so the plugin's list can be checked by index.
        // Names come from the first character of each address, Printer 0 and Printer 6.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String address : new String[] {"00:11:22:33:44:55", "66:77:88:99:AA:BB"}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            shadowOf(device).setName("Printer " + address.charAt(0));
            bonded.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);

        // The call waits for Bluetooth permission, so it is sent, granted and only then read.
        String callbackId = app.send("getBluetoothPrinters", "{}");
        app.grantRequested();
        JSONArray devices = app.result(callbackId).getJSONArray("devices");

        assertEquals(2, devices.length());
        assertEquals("00:11:22:33:44:55", devices.getJSONObject(0).getString("address"));
        assertEquals("Printer 0", devices.getJSONObject(0).getString("name"));
        assertEquals("Printer 6", devices.getJSONObject(1).getString("name"));
    }

    @Test
    public void deniedBluetoothPermissionRejectsThePrinterList() throws Exception {
        String callbackId = app.send("getBluetoothPrinters", "{}");
        app.denyRequested();
        assertEquals("bluetooth_permission_denied", app.result(callbackId).getString("message"));
    }

    @Test
    public void orderSlipReachesTheSavedNetworkPrinterAsEscPos() throws Exception {
        ServerSocket server = PosApp.localServer();
        Future<byte[]> printed = PosApp.tcpPrinter(server);
        app.call("hardwareAddNetworkPrinter", "{\"host\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}");

        JSONObject result = print("{\"html\":\"<html><head><title>T</title></head><body><style>p{}</style>"
                + "<p>주문 &amp; 1</p><br>끝<!-- memo --></body></html>\"}");

        assertTrue(result.getBoolean("success"));
        // ESC @ (1B 40) resets the printer, and the text follows in MS949. Title, style and
        // comment are dropped, &amp; becomes &, and the paragraph end plus br gives a blank line.
        // Four line feeds and GS V 0 (1D 56 00) end the slip with a cut.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] {0x1B, 0x40});
        expected.write("주문 & 1\n\n끝".getBytes(Charset.forName("MS949")));
        expected.write(new byte[] {0x0A, 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x00});
        assertArrayEquals(expected.toByteArray(), printed.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void orderSlipPrinterIsChosenInTheCommentsOrder() throws Exception {
        grantBluetooth();
        byte[] slip = EscPosPrinterHelper.htmlToEscPosBytes(SLIP);
        // Choice order as traced below: nothing gives no_printer_configured, then the built-in
        // service, a saved Bluetooth printer, a saved network printer, a per-call Bluetooth
        // printer, a per-call network printer, and finally useSunmi, each winning over what came
        // before.
        assertEquals("no_printer_configured", print("{\"html\":\"" + SLIP + "\"}").getString("error"));

        PosApp.install("woyou.aidlservice.jiuiv5");
        assertTrue(print("{\"html\":\"" + SLIP + "\"}").getBoolean("success"));
        // A full built-in print is four steps: init, the text plus four newlines, an 8-line wrap
        // and the cut.
        assertEquals(List.of("init", "text 주문 1\n\n\n\n", "lineWrap 8", "cut"), sunmiLog());

        app.call("hardwareAddBluetoothPrinter", "{\"address\":\"00:11:22:33:44:55\"}");
        assertTrue(print("{\"html\":\"" + SLIP + "\"}").getBoolean("success"));
        assertArrayEquals(slip, bluetoothPrinted());

        ServerSocket saved = PosApp.localServer();
        Future<byte[]> savedPrinted = PosApp.tcpPrinter(saved);
        app.call("hardwareAddNetworkPrinter", "{\"host\":\"127.0.0.1\",\"port\":" + saved.getLocalPort() + "}");
        assertTrue(print("{\"html\":\"" + SLIP + "\"}").getBoolean("success"));
        assertArrayEquals(slip, savedPrinted.get(10, TimeUnit.SECONDS));

        print("{\"html\":\"" + SLIP + "\",\"bluetooth\":{\"address\":\"66:77:88:99:AA:BB\"}}");
        assertArrayEquals(slip, bluetoothPrinted());

        // A per-call network object without a port takes the saved port.
        Future<byte[]> perCall = PosApp.tcpPrinter(new ServerSocket(saved.getLocalPort(), 1, saved.getInetAddress()));
        assertTrue(print("{\"html\":\"" + SLIP + "\",\"network\":{\"host\":\"127.0.0.1\"},"
                + "\"bluetooth\":{\"address\":\"66:77:88:99:AA:BB\"}}").getBoolean("success"));
        assertArrayEquals(slip, perCall.get(10, TimeUnit.SECONDS));

        // The log is cleared so that exactly four entries prove one built-in print. The per-call
        // network port 1 is never tried.
        ShadowLog.clear();
        assertTrue(print("{\"html\":\"" + SLIP + "\",\"useSunmi\":true,\"network\":{\"port\":1}}").getBoolean("success"));
        assertEquals(4, sunmiLog().size());

        // Binding and then closing a server gives a port nothing listens on, so the connection
        // error text contains refused.
        ServerSocket closed = PosApp.localServer();
        closed.close();
        JSONObject unreachable = print("{\"html\":\"" + SLIP + "\",\"network\":{\"host\":\"127.0.0.1\",\"port\":"
                + closed.getLocalPort() + "}}");
        assertFalse(unreachable.getBoolean("success"));
        assertTrue(unreachable.getString("error").contains("refused"));
    }

    @Test
    public void emptyBluetoothAddressTurnsTheSavedBluetoothPrinterOff() throws Exception {
        grantBluetooth();
        app.call("hardwareAddBluetoothPrinter", "{\"address\":\"00:11:22:33:44:55\"}");
        assertTrue(print("{\"html\":\"" + SLIP + "\"}").getBoolean("success"));
        assertArrayEquals(EscPosPrinterHelper.htmlToEscPosBytes(SLIP), bluetoothPrinted());

        // An empty address clears the saved Bluetooth printer. With no built-in service installed
        // in this test, nothing is left to print to.
        app.call("hardwareAddBluetoothPrinter", "{\"address\":\"\"}");
        assertEquals("no_printer_configured", print("{\"html\":\"" + SLIP + "\"}").getString("error"));
    }

    @Test
    public void testPrintReachesTheChosenPrinterType() throws Exception {
        grantBluetooth();
        PosApp.install("woyou.aidlservice.jiuiv5");
        ServerSocket server = PosApp.localServer();
        Future<byte[]> printed = PosApp.tcpPrinter(server);

        // Each type is printed and recognised by the test slip's second line. MS949 is the
        // encoding the printed bytes use, as in the network slip test.
        app.call("hardwareTestPrint", "{\"type\":\"network\",\"host\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}");
        assertTrue(new String(printed.get(10, TimeUnit.SECONDS), Charset.forName("MS949")).contains(TEST_SLIP));

        app.call("hardwareTestPrint", "{\"type\":\"bluetooth\",\"bluetoothAddress\":\"00:11:22:33:44:55\"}");
        assertTrue(new String(bluetoothPrinted(), Charset.forName("MS949")).contains(TEST_SLIP));

        assertTrue(app.call("hardwareTestPrint", "{\"type\":\"sunmi\"}").getBoolean("success"));
        // Entry 1 follows init. It holds a non-empty first line, then the test slip and four
        // newlines.
        assertTrue(sunmiLog().get(1).matches("text [^\n]+" + TEST_SLIP + "\n\n\n\n"));
    }

    @Test
    public void rawEscPosReachesTheSunmiPrinterUnchanged() throws Exception {
        try {
            // Called directly rather than through the bridge. Without the service package it
            // throws with sunmi_printer_unavailable, and with it installed, empty data throws
            // empty_print_data.
            SunmiInnerPrinterHelper.printRawEscPos(app.activity, new byte[] {0x1B, 0x40});
            fail();
        } catch (IllegalStateException e) {
            assertEquals("sunmi_printer_unavailable", e.getMessage());
        }
        PosApp.install("woyou.aidlservice.jiuiv5");
        try {
            SunmiInnerPrinterHelper.printRawEscPos(app.activity, new byte[0]);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("empty_print_data", e.getMessage());
        }

        SunmiInnerPrinterHelper.printRawEscPos(app.activity, new byte[] {0x1B, 0x40, (byte) 0xB0, 0x0A, 0x1D, 0x56, 0x00});
        // The bytes are passed on unchanged and logged as hex after init. They are not turned into
        // text, so the B0 byte survives as is.
        assertEquals(List.of("init", "raw 1b40b00a1d5600"), sunmiLog());
    }

    @Test
    public void htmlBecomesPlainTextByTheRules() {
        String html = "<HTML><HEAD><Title>x</Title></HEAD><body><SCRIPT>var a = 1;</SCRIPT>"
                + "<!-- note\n --><h1>Shop</h1><hr/><table><tr><td>Coffee&nbsp; x2</td><td>&lt;hot&gt;</td></tr></table>"
                + "<div>\t a  \"&quot;&#39;&apos;\" </div>\n\n\n\n<p>end</p>";
        // Tag names match in any case, and head, title, script and comments are dropped. The h1
        // and table cells become their own lines, and hr becomes a rule line. &nbsp; and the space
        // after it collapse to one space. Entities decode, the div's tab and spaces are trimmed,
        // and runs of newlines shrink to a single blank line.
        assertEquals("Shop\n\n────────────────\nCoffee x2\n<hot>\n\na \"\"''\"\n\nend",
                EscPosPrinterHelper.htmlToPlainText(html));
        // A slip holding only a style block prints as empty text, and null HTML converts to an
        // empty string instead of failing.
        assertEquals("", EscPosPrinterHelper.htmlToPlainTextForPrint("<style>p{}</style>"));
        assertEquals("", EscPosPrinterHelper.htmlToPlainText(null));
    }
}
