/*
 * Converts receipt HTML to plain text or ESC/POS bytes, sends bytes to a printer over TCP or a
 * Bluetooth RFCOMM socket, and lists bonded Bluetooth devices. htmlToPlainText is the shared first
 * step. htmlToEscPosBytes wraps its MS949-encoded result in an initialize prefix, feed lines and a
 * cut command, while htmlToPlainTextForPrint only appends feed lines. No state is kept beyond the
 * precompiled patterns, so the static methods can be called in any order.
 */
package site.ongi.hardware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** ESC/POS 프린터 — Bluetooth SPP 및 TCP 전송 */
public final class EscPosPrinterHelper {

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in printBluetooth; it is the
     * standard serial port profile identifier.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** 인쇄 후 하단 여백 줄 수 */
    private static final int TRAILING_FEED_LINES = 4;

    /**
     * DOTALL lets the block patterns span line breaks, and CASE_INSENSITIVE also catches tags such
     * as <BR> or <Style>.
     */
    private static final int REGEX_FLAGS =
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE;

    /**
     * The reluctant .*? stops each match at the first closing marker, so the text between two
     * separate blocks is kept.
     */
    private static final Pattern COMMENT_BLOCK = Pattern.compile("<!--.*?-->", REGEX_FLAGS);
    private static final Pattern STYLE_BLOCK = Pattern.compile("<style[^>]*>.*?</style>", REGEX_FLAGS);
    private static final Pattern SCRIPT_BLOCK = Pattern.compile("<script[^>]*>.*?</script>", REGEX_FLAGS);
    private static final Pattern HEAD_BLOCK = Pattern.compile("<head[^>]*>.*?</head>", REGEX_FLAGS);
    private static final Pattern BR_TAG = Pattern.compile("<br\\s*/?>", REGEX_FLAGS);
    private static final Pattern HR_TAG = Pattern.compile("<hr\\s*/?>", REGEX_FLAGS);
    private static final Pattern BLOCK_END = Pattern.compile(
            "</(p|div|tr|td|th|li|h[1-6]|table|section|article|header|footer|blockquote|pre)>",
            REGEX_FLAGS);
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]+>");
    /**
     * Collapses runs of spaces, tabs and carriage returns but never \n; a CRLF thus becomes " \n",
     * which the replace step after it reduces to "\n".
     */
    private static final Pattern INLINE_SPACE = Pattern.compile("[ \\t\\x0B\\f\\r]+");
    private static final Pattern BLANK_LINES = Pattern.compile("\\n{3,}");

    private EscPosPrinterHelper() {}

    /**
     * Returns one entry per bonded device, using the address as the name when the name is null.
     * The array is empty when there is no adapter or no bonded set.
     */
    public static JSArray listPairedPrinters(Context context) throws Exception {
        JSArray out = new JSArray();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return out;
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null) {
            return out;
        }
        for (BluetoothDevice device : devices) {
            JSObject item = new JSObject();
            item.put("address", device.getAddress());
            item.put("name", device.getName() != null ? device.getName() : device.getAddress());
            out.put(item);
        }
        return out;
    }

    /**
     * Example: "<p>Hi</p>" reduces to "Hi", giving 2 init + 2 body + 4 feed + 3 cut = 11 bytes.
     */
    public static byte[] htmlToEscPosBytes(String html) {
        String text = htmlToPlainText(html);
        byte[] init = new byte[]{0x1B, 0x40};
        // MS949 covers Korean text; String.getBytes substitutes the charset's replacement byte for
        // unmappable characters instead of throwing.
        byte[] body = text.getBytes(Charset.forName("MS949"));
        byte[] feed = new byte[TRAILING_FEED_LINES];
        for (int i = 0; i < feed.length; i++) {
            feed[i] = 0x0A;
        }
        byte[] cut = new byte[]{0x1D, 0x56, 0x00};
        byte[] combined = new byte[init.length + body.length + feed.length + cut.length];
        System.arraycopy(init, 0, combined, 0, init.length);
        System.arraycopy(body, 0, combined, init.length, body.length);
        System.arraycopy(feed, 0, combined, init.length + body.length, feed.length);
        System.arraycopy(cut, 0, combined, init.length + body.length + feed.length, cut.length);
        return combined;
    }

    /**
     * Order matters. Whole comment, style, script and head blocks go first. br, hr and closing
     * block tags then become newlines before every other tag is deleted, and entities are decoded
     * only afterwards, so "&lt;b&gt;" survives as literal "<b>". Example:
     * "<div>A&amp;B</div><br><br>C" gives "A&B\n\n\nC", which is trimmed to "A&B\n\nC".
     */
    public static String htmlToPlainText(String html) {
        if (html == null) {
            return "";
        }
        String s = html;
        s = COMMENT_BLOCK.matcher(s).replaceAll("");
        s = STYLE_BLOCK.matcher(s).replaceAll("");
        s = SCRIPT_BLOCK.matcher(s).replaceAll("");
        s = HEAD_BLOCK.matcher(s).replaceAll("");
        s = BR_TAG.matcher(s).replaceAll("\n");
        s = HR_TAG.matcher(s).replaceAll("\n────────────────\n");
        s = BLOCK_END.matcher(s).replaceAll("\n");
        s = TAG_PATTERN.matcher(s).replaceAll("");
        s = decodeBasicEntities(s);
        s = INLINE_SPACE.matcher(s).replaceAll(" ");
        // One pass is enough because INLINE_SPACE has already collapsed runs: " \n " becomes "\n "
        // and then "\n".
        s = s.replace(" \n", "\n").replace("\n ", "\n");
        s = BLANK_LINES.matcher(s).replaceAll("\n\n");
        s = s.trim();
        return s;
    }

    /** 인쇄용 평문 (HTML 스타일/스크립트 제거, 하단 여백 줄 추가). */
    public static String htmlToPlainTextForPrint(String html) {
        String text = htmlToPlainText(html);
        if (text.isEmpty()) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length() + TRAILING_FEED_LINES + 1);
        out.append(text);
        for (int i = 0; i < TRAILING_FEED_LINES; i++) {
            out.append('\n');
        }
        return out.toString();
    }

    /**
     * &amp; is decoded last so that "&amp;lt;" becomes "&lt;" once, not "<".
     */
    private static String decodeBasicEntities(String s) {
        return s.replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /**
     * Connect waits at most 5000 ms; try-with-resources closes the socket even if the write
     * throws.
     */
    public static void printTcp(String host, int port, byte[] data) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        }
    }

    /**
     * Throws "no_bluetooth" without an adapter. getRemoteDevice rejects a malformed address with
     * IllegalArgumentException. The finally block closes the socket even when connect fails.
     */
    public static void printBluetooth(Context context, String address, byte[] data) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IllegalStateException("no_bluetooth");
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
            try (OutputStream out = socket.getOutputStream()) {
                out.write(data);
                out.flush();
            }
        } finally {
            socket.close();
        }
    }
}
