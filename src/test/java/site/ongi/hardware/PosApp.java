package site.ongi.hardware;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import site.ongi.android.kiosk.MainActivity;

/** Starts the app as its host does and calls the plug-in the way the page does, through androidBridge. */
final class PosApp {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** Every reply and event that reached the page, in order. */
    private final List<JSONObject> replies = new ArrayList<>();
    private final WebView webView;
    private final MessageHandler handler;
    private String lastScript;
    private int nextId;

    private PosApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    static PosApp start() {
        return new PosApp();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ongi_pos_android", Context.MODE_PRIVATE);
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Posts a call and returns its callback id without waiting for the reply. */
    String send(String method, String options) {
        String callbackId = "cb" + (++nextId);
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"OngiHardware\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Calls a method and returns its data, or its error object when it rejects. */
    JSONObject call(String method, String options) {
        return result(send(method, options));
    }

    /** Waits for the reply to a call: its data, or its error object. */
    JSONObject result(String callbackId) {
        JSONObject reply = await(callbackId);
        return reply.optBoolean("success") ? reply.optJSONObject("data") : reply.optJSONObject("error");
    }

    /** Waits for the first reply with that callback id. */
    JSONObject await(String callbackId) {
        return waitFor(() -> replies.stream()
                .filter(reply -> callbackId.equals(reply.optString("callbackId")))
                .findFirst().orElse(null));
    }

    /** Waits for the permission request that a call made, grants it, and hands the result back. */
    void grantRequested() {
        ShadowActivity.PermissionsRequest request = waitFor(() -> shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Waits for the permission request that a call made and hands back a denial. */
    void denyRequested() {
        ShadowActivity.PermissionsRequest request = waitFor(() -> shadowOf(activity).getLastRequestedPermission());
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
    }

    /** Waits for the Intent that a call started for a result (the payment app). */
    Intent started() {
        return waitFor(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
    }

    /** The payment app answers the Intent that was started. */
    void answer(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
    }

    /** Runs the main looper one task at a time, keeping every reply, until the source gives a value. */
    private <T> T waitFor(Supplier<T> source) {
        long deadline = System.currentTimeMillis() + 20_000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < deadline) {
            T value = source.get();
            if (value != null) {
                return value;
            }
            if (main.isIdle()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            main.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != lastScript && script != null && script.startsWith("window.Capacitor.fromNative(")) {
                try {
                    replies.add(new JSONObject(script.substring(28, script.length() - 1)));
                } catch (Exception e) {
                    throw new IllegalStateException(script, e);
                }
            }
            lastScript = script;
        }
        throw new AssertionError("nothing arrived");
    }

    /** Registers a listener for a plug-in event; its events arrive under the returned callback id. */
    String listen(String event) {
        return send("addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** A network printer on 127.0.0.1: the future holds all bytes of the first connection. */
    static Future<byte[]> tcpPrinter(ServerSocket server) {
        return CompletableFuture.supplyAsync(() -> {
            try (ServerSocket s = server; Socket socket = s.accept(); InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static ServerSocket localServer() throws Exception {
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }
}
