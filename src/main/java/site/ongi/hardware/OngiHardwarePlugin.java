/*
 * Connects a web POS front end to Android device features: notifications, speech, self-update,
 * receipt printing, card payment, kiosk lock task and a second display. Settings such as the
 * terminal vendor, printer host, port and address, and the payment base URL are read from one
 * private SharedPreferences file in load() and mirrored in fields, so each setter writes both.
 * Slow work runs on a shared cached thread pool, and results hop back to the UI thread through the
 * activity before the call is answered. Hand-offs to another app start an activity for result and
 * answer from the matching callback. Permission-gated methods save the call and rerun from a
 * permission callback. quitAndInstall needs a prior successful checkForUpdates, which leaves the
 * result in pendingApkUpdate.
 */
package site.ongi.hardware;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each alias here is the name passed to requestPermissionForAlias and getPermissionState below, so
 * the names must match exactly for the permission callbacks to find a state.
 */
@CapacitorPlugin(
    name = "OngiHardware",
    permissions = {
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "bluetoothScan", strings = { Manifest.permission.BLUETOOTH_SCAN }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class OngiHardwarePlugin extends Plugin {

    // Every settings read and write goes through prefs() with this name, and the same
    // SharedPreferences object is handed to WitpayVanBridge, so both sides see one store.
    private static final String PREFS = "ongi_pos_android";
    private static final String CHANNEL_ID = "ongi_pos_orders";
    // Static, so every plugin instance shares the pool; a cached pool starts new threads on
    // demand, so several prints or payments can run at once.
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    // Created in load() and usable only after its asynchronous init succeeds; until then speak
    // calls have no effect.
    private TextToSpeech tts;
    private KioskLockTaskHelper kioskHelper;
    private PresentationDisplayHelper presentationHelper;
    // Null until checkForUpdates finds a manifest version different from the installed one; it
    // lives only in memory, so a process restart clears it.
    private PendingApkUpdate pendingApkUpdate;
    // The defaults on these fields match the defaults used when load() reads prefs, so behaviour
    // is the same before load() and with an empty store.
    private String activeVendor = "ksnet";
    private String ksnetBaseUrl = "";
    private String networkPrinterHost = "";
    // Used when no port is saved or given.
    private int networkPrinterPort = 9100;
    private String bluetoothPrinterAddress = "";

    @Override
    public void load() {
        super.load();
        // Both helpers take the current activity, so they are built here rather than in field
        // initializers, when no activity is attached yet.
        kioskHelper = new KioskLockTaskHelper(getActivity());
        presentationHelper = new PresentationDisplayHelper(getActivity());
        activeVendor = prefs().getString("terminal_vendor", "ksnet");
        ksnetBaseUrl = prefs().getString("ksnet_base_url", "");
        networkPrinterHost = prefs().getString("network_printer_host", "");
        networkPrinterPort = prefs().getInt("network_printer_port", 9100);
        bluetoothPrinterAddress = prefs().getString("bluetooth_printer_address", "");
        // The init listener runs later, after the constructor has returned and the field is
        // assigned, so reading tts inside it sees the new engine.
        tts = new TextToSpeech(getContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.KOREAN);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        if (tts != null) {
            // Releases the speech engine when the plugin is destroyed.
            tts.shutdown();
        }
    }

    // Case-insensitive; any other value, including an unknown one, sends payment calls down the
    // KsnetVanBridge path.
    private boolean isWitpayVendor() {
        return "witpay".equalsIgnoreCase(activeVendor);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Shows a heads-up notification on the order channel. On API 33+ without POST_NOTIFICATIONS it
    // first requests the permission and retries from the callback once it is granted; a denial
    // rejects the call.
    @PluginMethod
    public void showNotification(PluginCall call) {
        // Missing title or body fall back to these literals instead of failing.
        String title = call.getString("title", "ON:GI POS");
        String body = call.getString("body", "");
        // On API 26+ a notification posts only to an existing channel; creating the channel again
        // with the same id is allowed, so it is done on every call.
        ensureNotificationChannel();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Below API 33 no runtime grant is needed, so this branch is taken only on 33+ without
            // the permission.
            requestPermissionForAlias("notifications", call, "notificationPermCallback");
            // Saving keeps the call alive so notificationPermCallback can resolve or reject it
            // after the system dialog.
            call.save();
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true);

        // Casting the millisecond clock to int gives a fresh id per call, so a new order
        // notification is added rather than replacing the last one; two calls in the same
        // millisecond share an id.
        NotificationManagerCompat.from(getContext()).notify((int) System.currentTimeMillis(), builder.build());
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PermissionCallback
    private void notificationPermCallback(PluginCall call) {
        // Denial rejects; a grant reruns showNotification, whose permission check now passes, so
        // the notification is posted from there.
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            call.reject("notification_permission_denied");
            return;
        }
        showNotification(call);
    }

    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance is what lets the PRIORITY_HIGH notification appear as heads-up on
            // API 26+.
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "ON:GI POS 주문",
                NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = getContext().getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @PluginMethod
    public void speakText(PluginCall call) {
        String text = call.getString("text", "");
        if (tts != null && !text.isEmpty()) {
            // QUEUE_FLUSH cuts off any utterance still playing. The call resolves ok even when the
            // text is empty or the engine is not ready, so callers cannot tell whether anything
            // was spoken.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ongi-pos");
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void getAppVersion(PluginCall call) {
        try {
            String versionName = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName;
            JSObject ret = new JSObject();
            // A null versionName is reported as this fixed literal rather than as null.
            ret.put("version", versionName != null ? versionName : "2.0.0");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void getPosSetupComplete(PluginCall call) {
        JSObject ret = new JSObject();
        // Defaults to false when the flag was never written.
        ret.put("complete", prefs().getBoolean("setup_complete", false));
        call.resolve(ret);
    }

    @PluginMethod
    public void setPosSetupComplete(PluginCall call) {
        // Defaults to true, so calling with no argument marks setup complete; passing false resets
        // it.
        boolean complete = call.getBoolean("complete", true);
        prefs().edit().putBoolean("setup_complete", complete).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void checkForUpdates(PluginCall call) {
        // The HTTP fetch runs on the pool because network I/O is not allowed on the main thread;
        // every outcome is answered back on the UI thread.
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                String apiBase = prefs().getString("api_base_url", "https://api.example");
                URL url = new URL(apiBase + "/desktop/ongi-pos/android/latest.json");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                // A non-200 status resolves with ok false and a reason built from the status, e.g.
                // a 404 gives "http_404".
                if (conn.getResponseCode() != 200) {
                    resolveUpdateCheck(call, false, "http_" + conn.getResponseCode());
                    return;
                }
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[8192];
                StringBuilder body = new StringBuilder();
                int n;
                // read returns -1 at end of stream, so the loop stops there.
                while ((n = in.read(buf)) > 0) {
                    body.append(new String(buf, 0, n));
                }
                in.close();
                JSONObject manifest = new JSONObject(body.toString());
                String version = manifest.optString("version", "");
                String downloadUrl = manifest.optString("downloadUrl", "");
                String current = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
                // Only string equality is checked: manifest "2.1.0" with installed "2.1.0" gives
                // no_update, while "2.0.9" against installed "2.1.0" is offered as an update. A
                // blank version or URL also counts as no update.
                if (version.isEmpty() || downloadUrl.isEmpty() || version.equals(current)) {
                    resolveUpdateCheck(call, false, "no_update");
                    return;
                }
                // Stored before resolving, so quitAndInstall can use it as soon as the web side
                // sees ok.
                pendingApkUpdate = new PendingApkUpdate(downloadUrl, version);
                JSObject statusData = new JSObject();
                statusData.put("phase", "update-available");
                statusData.put("version", version);
                statusData.put("currentVersion", current);
                // The updateStatus event goes out on this worker thread before the call is
                // resolved, so listeners hear of the version first.
                notifyListeners("updateStatus", statusData);
                Activity act = getActivity();
                if (act != null) {
                    act.runOnUiThread(() -> {
                        JSObject ret = new JSObject();
                        ret.put("ok", true);
                        ret.put("version", version);
                        ret.put("downloadUrl", downloadUrl);
                        call.resolve(ret);
                    });
                }
            } catch (Exception e) {
                // Bad URLs, I/O errors and malformed JSON all end here and resolve with ok false
                // and the exception message instead of rejecting.
                resolveUpdateCheck(call, false, e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    // Failures are resolved with ok false and a reason rather than rejected; only a missing
    // activity rejects, because resolution needs its UI thread.
    private void resolveUpdateCheck(PluginCall call, boolean ok, String reason) {
        Activity act = getActivity();
        if (act == null) {
            call.reject("no_activity");
            return;
        }
        act.runOnUiThread(() -> {
            JSObject ret = new JSObject();
            ret.put("ok", ok);
            if (!ok) {
                ret.put("reason", reason);
            }
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void quitAndInstall(PluginCall call) {
        // Requires checkForUpdates to have set pendingApkUpdate in this process.
        if (pendingApkUpdate == null) {
            call.reject("no_pending_update");
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                // Download, signer check and installer launch run in this order on the pool; a
                // signer mismatch throws before installApk is reached.
                File apk = downloadApk(pendingApkUpdate.downloadUrl);
                installApk(apk);
                Activity act = getActivity();
                if (act != null) {
                    act.runOnUiThread(() -> {
                        JSObject ret = new JSObject();
                        ret.put("ok", true);
                        call.resolve(ret);
                    });
                }
            } catch (Exception e) {
                // Any failure, including "apk_signature_mismatch" from downloadApk, rejects with
                // the exception message.
                call.reject(e.getMessage());
            }
        });
    }

    private File downloadApk(String downloadUrl) throws Exception {
        URL url = new URL(downloadUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A fixed name in the cache dir, so each download truncates and overwrites the previous
        // file.
        File out = new File(getContext().getCacheDir(), "ongi-pos-update.apk");
        try (InputStream in = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
            }
        } finally {
            conn.disconnect();
        }
        // The archive is checked only after it is fully written; on mismatch it is deleted so
        // installApk never sees it.
        if (!hasSameSigner(out)) {
            out.delete();
            throw new SecurityException("apk_signature_mismatch");
        }
        return out;
    }

    // Returns true only when the downloaded archive has this app's package name and exactly the
    // same set of signing certificates as the installed app; any missing data or lookup failure
    // gives false.
    private boolean hasSameSigner(File apk) {
        Context ctx = getContext();
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();
        // API 28+ exposes signing certificates through signingInfo; older levels use the
        // signatures array.
        boolean useSigningInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        int flags = useSigningInfo ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            // getPackageArchiveInfo returns null for a file it cannot parse, so a broken download
            // fails here.
            if (archive == null || !pkg.equals(archive.packageName)) {
                return false;
            }
            PackageInfo self = pm.getPackageInfo(pkg, flags);
            Signature[] archiveSigs;
            Signature[] selfSigs;
            if (useSigningInfo) {
                if (archive.signingInfo == null || self.signingInfo == null) {
                    return false;
                }
                archiveSigs = archive.signingInfo.getApkContentsSigners();
                selfSigs = self.signingInfo.getApkContentsSigners();
            } else {
                archiveSigs = archive.signatures;
                selfSigs = self.signatures;
            }
            // Empty or missing signer lists fail, so two empty sets are never treated as a match.
            if (archiveSigs == null || selfSigs == null || archiveSigs.length == 0 || selfSigs.length == 0) {
                return false;
            }
            // Set equality ignores order and duplicates: archive {A, B} matches installed {B, A},
            // but {A} does not match {A, B}.
            return new HashSet<>(Arrays.asList(archiveSigs)).equals(new HashSet<>(Arrays.asList(selfSigs)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installApk(File file) {
        Context ctx = getContext();
        // The authority must equal the one declared for the app's FileProvider, packageName plus
        // ".fileprovider", or getUriForFile throws.
        Uri apkUri = FileProvider.getUriForFile(
            ctx,
            ctx.getPackageName() + ".fileprovider",
            file
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the start comes from a context, not from an activity; the
        // read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(intent);
    }

    // Immutable pair of the URL and version taken from the update manifest.
    private static final class PendingApkUpdate {
        final String downloadUrl;
        final String version;

        PendingApkUpdate(String downloadUrl, String version) {
            this.downloadUrl = downloadUrl;
            this.version = version;
        }
    }

    // --- 프린터 ---

    @PluginMethod
    public void getSunmiPrinterAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        // Answers from SunmiInnerPrinterHelper alone; network and Bluetooth settings are not
        // considered.
        ret.put("available", SunmiInnerPrinterHelper.isAvailable(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void getBluetoothPrinters(PluginCall call) {
        // BLUETOOTH_CONNECT is a runtime permission only on API 31+, so older devices go straight
        // to listing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("bluetooth", call, "bluetoothPermCallback");
            call.save();
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                // Listing paired devices runs on the pool and answers on the UI thread.
                JSArray devices = EscPosPrinterHelper.listPairedPrinters(getContext());
                Activity act = getActivity();
                if (act != null) {
                    act.runOnUiThread(() -> {
                        JSObject ret = new JSObject();
                        ret.put("devices", devices);
                        call.resolve(ret);
                    });
                }
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PermissionCallback
    private void bluetoothPermCallback(PluginCall call) {
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            call.reject("bluetooth_permission_denied");
            return;
        }
        // Reruns the listing now that the permission check will pass.
        getBluetoothPrinters(call);
    }

    @PluginMethod
    public void printOrderSlip(PluginCall call) {
        // Every option is optional; missing ones fall through the routing order below.
        String html = call.getString("html", "");
        boolean useSunmi = call.getBoolean("useSunmi", false);
        JSObject network = call.getObject("network");
        JSObject bluetooth = call.getObject("bluetooth");

        EXECUTOR.execute(() -> {
            try {
                // Converted before routing even though the internal printer path prints plain text
                // from the HTML instead.
                byte[] escPos = EscPosPrinterHelper.htmlToEscPosBytes(html);
                // Routing order: explicit internal printer, then a per-call network object, then a
                // per-call Bluetooth object, then the saved host, then the saved address, then the
                // internal printer if present. E.g. no objects and a saved host prints over TCP to
                // that host on the saved port.
                if (useSunmi) {
                    printSunmiOrderSlip(html);
                } else if (network != null) {
                    String host = network.getString("host", networkPrinterHost);
                    // A per-call object with no "port" key uses the saved port, not 9100; 9100
                    // applies only when the key exists but gives no integer.
                    int port = network.has("port") ? network.getInteger("port", 9100) : networkPrinterPort;
                    EscPosPrinterHelper.printTcp(host, port, escPos);
                } else if (bluetooth != null) {
                    String address = bluetooth.getString("address", bluetoothPrinterAddress);
                    EscPosPrinterHelper.printBluetooth(getContext(), address, escPos);
                } else if (!networkPrinterHost.isEmpty()) {
                    EscPosPrinterHelper.printTcp(networkPrinterHost, networkPrinterPort, escPos);
                } else if (!bluetoothPrinterAddress.isEmpty()) {
                    EscPosPrinterHelper.printBluetooth(getContext(), bluetoothPrinterAddress, escPos);
                } else if (SunmiInnerPrinterHelper.isAvailable(getContext())) {
                    printSunmiOrderSlip(html);
                } else {
                    // Reached only when nothing is given, saved or detected; the message becomes
                    // the error field below.
                    throw new IllegalStateException("no_printer_configured");
                }
                // Print results are always resolved with a success flag, never rejected.
                resolvePrint(call, true, null);
            } catch (Exception e) {
                resolvePrint(call, false, e.getMessage());
            }
        });
    }

    // The internal printer path strips the HTML to plain text for printing.
    private void printSunmiOrderSlip(String html) throws Exception {
        String text = EscPosPrinterHelper.htmlToPlainTextForPrint(html);
        SunmiInnerPrinterHelper.printPlainText(getContext(), text);
    }

    // Without an activity the call is left unanswered, since resolution happens on its UI thread.
    private void resolvePrint(PluginCall call, boolean success, String error) {
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        act.runOnUiThread(() -> {
            JSObject ret = new JSObject();
            ret.put("success", success);
            if (error != null) {
                ret.put("error", error);
            }
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void hardwareSetVendor(PluginCall call) {
        // Any string is stored as is; only a case-insensitive "witpay" changes routing through
        // isWitpayVendor.
        activeVendor = call.getString("vendor", "ksnet");
        prefs().edit().putString("terminal_vendor", activeVendor).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void hardwareSetKsnetUrl(PluginCall call) {
        // Used only by the default payment path, passed to KsnetVanBridge.approve.
        ksnetBaseUrl = call.getString("url", "");
        prefs().edit().putString("ksnet_base_url", ksnetBaseUrl).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void hardwareHealthCheck(PluginCall call) {
        // Builds one item for payment and one for printer, each with kind, ok and message.
        JSArray checks = new JSArray();
        try {
            boolean vanOk;
            String vanMsg;
            if (isWitpayVendor()) {
                vanOk = WitpayVanBridge.isAvailable(getContext(), prefs());
                vanMsg = vanOk ? "WITPAY 결제앱 연결됨" : "WITPAY 결제앱이 설치되어 있지 않습니다";
            } else {
                vanOk = KsnetVanBridge.isAvailable(getContext());
                vanMsg = "KSNET Android VAN";
            }
            checks.put(healthItem("payment", vanOk, vanMsg));
            // The printer counts as ready if the internal printer exists or either a host or a
            // Bluetooth address is saved; no connection is tried.
            boolean printerOk = SunmiInnerPrinterHelper.isAvailable(getContext())
                || !networkPrinterHost.isEmpty()
                || !bluetoothPrinterAddress.isEmpty();
            // The message prefers the internal printer, then "configured", then "not_configured".
            checks.put(healthItem("printer", printerOk,
                SunmiInnerPrinterHelper.isAvailable(getContext()) ? "sunmi_internal"
                    : printerOk ? "configured" : "not_configured"));
        } catch (JSONException e) {
            call.reject(e.getMessage());
            return;
        }
        JSObject ret = new JSObject();
        ret.put("checks", checks);
        call.resolve(ret);
        // The same result object is also broadcast as an event after resolving.
        notifyListeners("hardwareHealthStatus", ret);
    }

    // --- WITPAY VAN ---

    @PluginMethod
    public void hardwareSetWitpayConfig(PluginCall call) {
        // Partial update: only keys present in the call are written, so omitted ones keep their
        // saved values.
        SharedPreferences.Editor ed = prefs().edit();
        String van = call.getString("van");
        if (van != null) {
            // Normalised to one of two stored literals: a case-insensitive match of the first,
            // anything else the second.
            ed.putString(WitpayVanBridge.PREF_VAN, "koces".equalsIgnoreCase(van) ? "koces" : "kpn");
        }
        String tid = call.getString("tid");
        // A blank TID is ignored rather than clearing the saved one.
        if (tid != null && !tid.trim().isEmpty()) {
            ed.putString(WitpayVanBridge.PREF_TID, tid.trim());
        }
        String tidType = call.getString("tidType");
        if (tidType != null) {
            // Any value other than a case-insensitive "PG" is stored as "VAN".
            ed.putString(WitpayVanBridge.PREF_TID_TYPE, "PG".equalsIgnoreCase(tidType.trim()) ? "PG" : "VAN");
        }
        String regNo = call.getString("regNo");
        if (regNo != null) {
            // Non-digits are stripped, e.g. "123-45-67890" is stored as "1234567890".
            ed.putString(WitpayVanBridge.PREF_REG_NO, regNo.replaceAll("\\D", ""));
        }
        Boolean testServer = call.getBoolean("isTestServer");
        if (testServer != null) {
            ed.putBoolean(WitpayVanBridge.PREF_TEST_SERVER, testServer);
        }
        ed.apply();
        // apply() updates the in-memory preferences at once, so the sync step already sees the
        // values written above.
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void hardwareWitpayPrint(PluginCall call) {
        String message = call.getString("message", "");
        // Empty or whitespace-only text resolves with success false without launching the payment
        // app.
        if (message == null || message.trim().isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "출력할 내용이 없습니다.");
            call.resolve(ret);
            return;
        }
        // Synced before building the intent, so the intent is built from the synced prefs.
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());
        Intent intent = WitpayVanBridge.buildPrintIntent(prefs(), message);
        try {
            // The result comes back in witpayPrintResult with this same call.
            startActivityForResult(call, intent, "witpayPrintResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "WITPAY 프린터를 실행할 수 없습니다. 결제앱 설치 상태를 확인해 주세요.");
            call.resolve(ret);
        }
    }

    @ActivityCallback
    private void witpayPrintResult(PluginCall call, ActivityResult result) {
        // A null call means nothing is waiting for the answer, so the result is dropped.
        if (call == null) {
            return;
        }
        Intent data = result.getData();
        String code = data != null ? data.getStringExtra("responseCode") : null;
        String msg = data != null ? data.getStringExtra("message1") : null;
        JSObject ret = new JSObject();
        // Only the exact code "0000" counts as success; a missing code or no data at all is a
        // failure.
        boolean ok = "0000".equals(code);
        ret.put("success", ok);
        if (code != null) {
            ret.put("responseCode", code);
        }
        if (!ok) {
            String err = msg;
            if (err == null || err.trim().isEmpty()) {
                // When the app sends no message, codes 8001 and 8002 get fixed messages and every
                // other failure a generic one.
                if ("8001".equals(code)) {
                    err = "용지가 부족합니다.";
                } else if ("8002".equals(code)) {
                    err = "프린터 오류입니다.";
                } else {
                    err = "프린트에 실패했습니다.";
                }
            }
            ret.put("errorMessage", err.trim());
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void witpayOpenTidManager(PluginCall call) {
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());
        // The deep-link scheme comes from prefs, so the sync must run before it is read.
        Uri uri = Uri.parse(WitpayVanBridge.scheme(prefs()) + "://manage-tid");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivityForResult(call, intent, "witpayManageTidResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("error", "WITPAY 결제앱을 실행할 수 없습니다. 결제앱 설치 상태를 확인해 주세요.");
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void witpayCheckInstalled(PluginCall call) {
        // Reports WitpayVanBridge.isAvailable as is, without syncing prefs first.
        boolean installed = WitpayVanBridge.isAvailable(getContext(), prefs());
        JSObject ret = new JSObject();
        ret.put("installed", installed);
        call.resolve(ret);
    }

    @PluginMethod
    public void witpayOpenInstall(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // Tries the store app first; if that start throws, the web store intent is tried, and
            // only if both fail is ok false returned.
            getContext().startActivity(WitpayVanBridge.buildMarketIntent(prefs()));
            ret.put("ok", true);
            call.resolve(ret);
            return;
        } catch (Exception ignored) {
            // 웹 스토어로 폴백
        }
        try {
            getContext().startActivity(WitpayVanBridge.buildMarketWebIntent(prefs()));
            ret.put("ok", true);
        } catch (Exception e2) {
            ret.put("ok", false);
            ret.put("error", "스토어를 열 수 없습니다. 관리자에게 WITPAY 결제앱 설치를 요청해 주세요.");
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void witpayDownloadTid(PluginCall call) {
        // Call values are trimmed, regNo keeps digits only, and each empty field falls back to its
        // saved value, with type defaulting to "VAN".
        String tid = trimToEmpty(call.getString("tid"));
        String regNo = trimToEmpty(call.getString("regNo")).replaceAll("\\D", "");
        String tidType = trimToEmpty(call.getString("type"));

        if (tid.isEmpty()) {
            tid = prefs().getString(WitpayVanBridge.PREF_TID, "");
        }
        if (regNo.isEmpty()) {
            regNo = prefs().getString(WitpayVanBridge.PREF_REG_NO, "");
        }
        if (tidType.isEmpty()) {
            tidType = prefs().getString(WitpayVanBridge.PREF_TID_TYPE, "VAN");
        }

        // When both are missing, the TID message is the one reported.
        if (tid == null || tid.trim().isEmpty() || regNo == null || regNo.trim().isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put(
                "errorMessage",
                tid == null || tid.trim().isEmpty()
                    ? "TID가 설정되어 있지 않습니다. 관리자에게 TID 등록을 요청해 주세요."
                    : "사업자등록번호(regNo)가 없습니다. 설정에서 사업자등록번호를 입력해 주세요."
            );
            call.resolve(ret);
            return;
        }

        // The values actually used are saved, so later calls with no arguments fall back to them.
        prefs()
            .edit()
            .putString(WitpayVanBridge.PREF_TID, tid.trim())
            .putString(WitpayVanBridge.PREF_REG_NO, regNo.trim())
            .putString(WitpayVanBridge.PREF_TID_TYPE, "PG".equalsIgnoreCase(tidType.trim()) ? "PG" : "VAN")
            .apply();
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());

        // The result is handled in witpayTidSchemeResult, which witpaySetActiveTid also uses.
        Intent intent = WitpayVanBridge.buildDownloadIntent(prefs(), tid, regNo, tidType);
        try {
            startActivityForResult(call, intent, "witpayTidSchemeResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "WITPAY 결제앱을 실행할 수 없습니다. 결제앱 설치 상태를 확인해 주세요.");
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void witpaySetActiveTid(PluginCall call) {
        // Same argument handling as witpayDownloadTid, but the values are not saved back to prefs.
        String tid = trimToEmpty(call.getString("tid"));
        String regNo = trimToEmpty(call.getString("regNo")).replaceAll("\\D", "");
        String tidType = trimToEmpty(call.getString("type"));

        if (tid.isEmpty()) {
            tid = prefs().getString(WitpayVanBridge.PREF_TID, "");
        }
        if (regNo.isEmpty()) {
            regNo = prefs().getString(WitpayVanBridge.PREF_REG_NO, "");
        }
        if (tidType.isEmpty()) {
            tidType = prefs().getString(WitpayVanBridge.PREF_TID_TYPE, "VAN");
        }

        if (tid == null || tid.trim().isEmpty() || regNo == null || regNo.trim().isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "TID 또는 사업자등록번호가 설정되어 있지 않습니다.");
            call.resolve(ret);
            return;
        }

        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());
        Intent intent = WitpayVanBridge.buildSetActiveTidIntent(prefs(), tid, regNo, tidType);
        try {
            startActivityForResult(call, intent, "witpayTidSchemeResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "WITPAY 결제앱을 실행할 수 없습니다. 결제앱 설치 상태를 확인해 주세요.");
            call.resolve(ret);
        }
    }

    // Shared by the TID download and set-active flows; success is only response code "0000".
    @ActivityCallback
    private void witpayTidSchemeResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        Intent data = result.getData();
        String code = data != null ? data.getStringExtra("responseCode") : null;
        String msg = data != null ? data.getStringExtra("message1") : null;

        JSObject ret = new JSObject();
        boolean ok = "0000".equals(code);
        ret.put("success", ok);
        if (code != null) {
            ret.put("responseCode", code);
        }
        // A non-blank TID from the app is passed back trimmed whether or not the call succeeded.
        String tid = data != null ? data.getStringExtra("tid") : null;
        if (tid != null && !tid.trim().isEmpty()) {
            ret.put("tid", tid.trim());
        }
        // A success message is optional; a failure always carries an errorMessage, with a generic
        // one when the app sent none.
        if (ok) {
            if (msg != null && !msg.trim().isEmpty()) {
                ret.put("message", msg.trim());
            }
        } else {
            String err = msg;
            if (err == null || err.trim().isEmpty()) {
                err = "WITPAY 결제앱 처리에 실패했습니다. 결제앱 설치·네트워크 상태를 확인해 주세요.";
            }
            ret.put("errorMessage", err.trim());
        }
        call.resolve(ret);
    }

    // Turns null into "" so the chained trim and digit-stripping calls above cannot throw.
    private static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    @ActivityCallback
    private void witpayManageTidResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        Intent data = result.getData();
        // ok is always true; hasChanges is false when the app returns no data.
        ret.put("hasChanges", data != null && data.getBooleanExtra("hasChanges", false));
        call.resolve(ret);
    }

    // Declares JSONException, which hardwareHealthCheck catches and turns into a reject.
    private JSObject healthItem(String kind, boolean ok, String message) throws JSONException {
        JSObject item = new JSObject();
        item.put("kind", kind);
        item.put("ok", ok);
        item.put("message", message);
        return item;
    }

    // --- 결제 ---

    @PluginMethod
    public void hardwarePaymentApprove(PluginCall call) {
        // Vendor routing is decided per call from activeVendor, so hardwareSetVendor takes effect
        // on the next payment.
        if (isWitpayVendor()) {
            witpayApprove(call);
            return;
        }
        // The default path passes the amount on unchecked, 0 included; only witpayApprove rejects
        // non-positive amounts.
        int amount = call.getInt("amount", 0);
        String orderCode = call.getString("orderCode", "");
        EXECUTOR.execute(() -> {
            // The blocking approval runs on the pool; only non-null result fields are copied into
            // the reply.
            KsnetVanBridge.ApprovalResult result = KsnetVanBridge.approve(
                getContext(), activeVendor, amount, orderCode, ksnetBaseUrl);
            Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(() -> {
                    JSObject ret = new JSObject();
                    ret.put("success", result.success);
                    if (result.approvalNo != null) {
                        ret.put("approvalNo", result.approvalNo);
                    }
                    if (result.authNo != null) {
                        ret.put("authNo", result.authNo);
                    }
                    if (result.cardNoMasked != null) {
                        ret.put("cardNoMasked", result.cardNoMasked);
                    }
                    if (result.errorMessage != null) {
                        ret.put("errorMessage", result.errorMessage);
                    }
                    call.resolve(ret);
                });
            }
        });
    }

    private void witpayApprove(PluginCall call) {
        int amount = call.getInt("amount", 0);
        // Zero or negative amounts are refused before any app is launched.
        if (amount <= 0) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "결제 금액이 유효하지 않습니다.");
            call.resolve(ret);
            return;
        }
        SharedPreferences prefs = prefs();
        // The flavour is synced before the install check so the check looks for the right app.
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs);
        if (!WitpayVanBridge.isAvailable(getContext(), prefs)) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put(
                "errorMessage",
                "WITPAY 결제앱이 설치되어 있지 않습니다. 결제앱을 설치한 뒤 다시 시도해 주세요."
            );
            call.resolve(ret);
            return;
        }
        // installMonth defaults to 0 when not given.
        Intent intent = WitpayVanBridge.buildApprovalIntent(
            prefs,
            amount,
            call.getString("orderCode", ""),
            call.getInt("installMonth", 0)
        );
        try {
            startActivityForResult(call, intent, "witpayPaymentResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "WITPAY 결제앱이 설치되어 있지 않습니다. 결제앱을 설치한 뒤 다시 시도해 주세요.");
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void hardwarePaymentCancel(PluginCall call) {
        if (isWitpayVendor()) {
            witpayCancel(call);
            return;
        }
        // The whole call payload goes to the default cancel path unchanged.
        JSObject data = call.getData();
        EXECUTOR.execute(() -> {
            KsnetVanBridge.CancelResult result = KsnetVanBridge.cancel(
                getContext(), activeVendor, data);
            Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(() -> {
                    JSObject ret = new JSObject();
                    ret.put("success", result.success);
                    if (result.errorMessage != null) {
                        ret.put("errorMessage", result.errorMessage);
                    }
                    call.resolve(ret);
                });
            }
        });
    }

    private void witpayCancel(PluginCall call) {
        WitpayVanBridge.syncVanFlavorWithInstalledApp(getContext(), prefs());
        JSObject data = call.getData();
        // authNo is preferred; approvalNo is the fallback. A cancel needs both a positive amount
        // and one of them.
        long amount = data.optLong("amount", 0);
        String authNo = data.optString("authNo", "").trim();
        if (authNo.isEmpty()) {
            authNo = data.optString("approvalNo", "").trim();
        }
        if (amount <= 0 || authNo.isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "취소에 필요한 금액·승인번호가 없습니다.");
            call.resolve(ret);
            return;
        }
        // originalDate is preferred over approvalDate, and the chosen value is normalised before
        // use.
        String approvalDate = WitpayVanBridge.normalizeApprovalDate(
            data.optString("originalDate", data.optString("approvalDate", ""))
        );
        int installMonth = data.optInt("installMonth", 0);
        Intent intent = WitpayVanBridge.buildRevokeIntent(prefs(), amount, authNo, approvalDate, installMonth);
        try {
            // Cancel shares witpayPaymentResult with approval, so both are answered in the same
            // format.
            startActivityForResult(call, intent, "witpayPaymentResult");
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("errorMessage", "WITPAY 결제앱이 설치되어 있지 않습니다. 결제앱을 설치한 뒤 다시 시도해 주세요.");
            call.resolve(ret);
        }
    }

    @ActivityCallback
    private void witpayPaymentResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        // WitpayVanBridge.parseResult builds the whole reply from the result code and returned
        // intent.
        call.resolve(WitpayVanBridge.parseResult(result.getResultCode(), result.getData()));
    }

    // --- 프린터 설정 ---

    @PluginMethod
    public void hardwareAddNetworkPrinter(PluginCall call) {
        // An empty host here turns off the saved-host fallback in printOrderSlip.
        networkPrinterHost = call.getString("host", "");
        networkPrinterPort = call.getInt("port", 9100);
        prefs().edit()
            .putString("network_printer_host", networkPrinterHost)
            .putInt("network_printer_port", networkPrinterPort)
            .apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void hardwareAddBluetoothPrinter(PluginCall call) {
        // An empty address turns off the saved-Bluetooth fallback in printOrderSlip.
        bluetoothPrinterAddress = call.getString("address", "");
        prefs().edit().putString("bluetooth_printer_address", bluetoothPrinterAddress).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void hardwareTestPrint(PluginCall call) {
        // Rewrites the call payload and hands the same call to printOrderSlip; an unknown type
        // adds nothing, so routing falls back to saved settings and the caller's own html.
        String type = call.getString("type", "network");
        if ("network".equals(type)) {
            JSObject network = new JSObject();
            network.put("host", call.getString("host", networkPrinterHost));
            network.put("port", call.getInt("port", networkPrinterPort));
            // Writing into call.getData() is what lets printOrderSlip read these values with its
            // normal getters.
            call.getData().put("html", "<html><body><h3>ON:GI POS</h3><p>테스트 출력</p></body></html>");
            call.getData().put("network", network);
        } else if ("bluetooth".equals(type)) {
            JSObject bluetooth = new JSObject();
            bluetooth.put("address", call.getString("bluetoothAddress", bluetoothPrinterAddress));
            call.getData().put("html", "<html><body><h3>ON:GI POS</h3><p>테스트 출력</p></body></html>");
            call.getData().put("bluetooth", bluetooth);
        } else if ("sunmi".equals(type)) {
            call.getData().put("html", "<html><body><h3>ON:GI POS</h3><p>테스트 출력</p></body></html>");
            call.getData().put("useSunmi", true);
        }
        printOrderSlip(call);
    }

    // --- 키오스크 ---

    @PluginMethod
    public void enterKioskLockTask(PluginCall call) {
        // A false result from the helper is reported as lock_task_failed.
        boolean ok = kioskHelper.enterLockTask();
        JSObject ret = new JSObject();
        ret.put("ok", ok);
        if (!ok) {
            ret.put("error", "lock_task_failed");
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void exitKioskLockTask(PluginCall call) {
        kioskHelper.exitLockTask();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // --- 외부 디스플레이 ---

    @PluginMethod
    public void openPresentationDisplay(PluginCall call) {
        String route = call.getString("route", "/qr-display");
        // A false result from the helper is reported as no_external_display.
        boolean ok = presentationHelper.show(route);
        JSObject ret = new JSObject();
        ret.put("ok", ok);
        if (!ok) {
            ret.put("error", "no_external_display");
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void closePresentationDisplay(PluginCall call) {
        presentationHelper.dismiss();
        // The presentationClosed event is sent on every call, even if nothing was showing.
        notifyListeners("presentationClosed", new JSObject());
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void kioskOpen(PluginCall call) {
        // Alias that answers exactly as enterKioskLockTask.
        enterKioskLockTask(call);
    }

    @PluginMethod
    public void kioskClose(PluginCall call) {
        exitKioskLockTask(call);
    }
}
