/*
 * Robolectric tests that reach the device-facing plugin methods the same way the page does,
 * through PosApp, and check what Android records afterwards: posted notifications, spoken text,
 * lock task state, started Intents and shown dialogs. A fresh PosApp is built for each test. A
 * loopback HTTP server starts lazily in base(); it answers each request from the served map and
 * sends 404 when a path has no entry. base() also points the api_base_url preference at that
 * server, and stopServer shuts it down after every test. Calls that pause for a permission use
 * send, then grant or deny, then result.
 */
package site.ongi.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Presentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 2 to 6, 20 and 21: notification, speech, version, setup flag, self-update, lock task, customer display. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * The app's package id. It keys the package manager entries for the installed app and for the
     * downloaded archive, and it is the prefix of the FileProvider authority that the installer
     * URI must carry.
     */
    private static final String PACKAGE = "site.ongi.android.kiosk";

    /**
     * Not final, because the setup-flag test destroys this activity and builds a new one to stand
     * for a restart.
     */
    private PosApp app = PosApp.start();
    /**
     * Request path to response body. The handler looks the path up on every request, so calling
     * serve again replaces the answer for all later calls.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;

    private void serve(String path, String body) throws Exception {
        served.put(path, body.getBytes("UTF-8"));
    }

    /** An HTTP server on 127.0.0.1 that the api_base_url preference points at. */
    private String base() throws Exception {
        // The server is built once per test, on a free loopback port because the port is 0. Later
        // calls reuse it and only rebuild the URL.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] found = served.get(exchange.getRequestURI().getPath());
                // A length of -1 tells the HttpExchange that no body follows, so a missing path
                // answers as a bare 404.
                exchange.sendResponseHeaders(found == null ? 404 : 200, found == null ? -1 : found.length);
                if (found != null) {
                    exchange.getResponseBody().write(found);
                }
                exchange.close();
            });
            server.start();
            // apply() updates the in-memory preferences at once, so the next plugin call already
            // reads this base URL.
            PosApp.prefs().edit().putString("api_base_url", "http://127.0.0.1:" + server.getAddress().getPort()).apply();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Wraps one signature built from the given hex string. Two infos built from the same hex count
     * as the same signer, and different hex counts as a mismatch.
     */
    private static SigningInfo signedBy(String hex) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] {new Signature(hex)});
        return info;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void notificationIsPostedOnTheOrderChannelOncePermissionIsGranted() throws Exception {
        // call() would block on a reply that only arrives after the permission answer. The test
        // therefore sends first, grants second and reads the result last.
        String callbackId = app.send("showNotification", "{\"title\":\"새 주문\",\"body\":\"A-12\"}");
        app.grantRequested();
        assertTrue(app.result(callbackId).getBoolean("ok"));

        // Reads the first notification the shadow NotificationManager recorded. Its channel id and
        // extras show what the plugin posted.
        Notification posted = shadowOf(app.activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("ongi_pos_orders", posted.getChannelId());
        assertEquals("새 주문", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A-12", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void deniedNotificationPermissionRejectsTheCall() throws Exception {
        String callbackId = app.send("showNotification", "{\"title\":\"새 주문\"}");
        app.denyRequested();
        // A rejected call comes back through result() as the error object, so the reason is in
        // message.
        assertEquals("notification_permission_denied", app.result(callbackId).getString("message"));
        assertTrue(shadowOf(app.activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void speaksTextInKorean() throws Exception {
        // Korean must be marked available before onInit runs, or the language switch would fail.
        // The test fires onInit itself on the engine the plugin created at start-up.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.KOREAN, tts.getCurrentLanguage());

        assertTrue(app.call("speakText", "{\"text\":\"주문이 들어왔습니다\"}").getBoolean("ok"));
        // An empty text still answers ok but is not spoken, so the spoken list holds only the
        // first sentence.
        assertTrue(app.call("speakText", "{\"text\":\"\"}").getBoolean("ok"));
        assertEquals(List.of("주문이 들어왔습니다"), tts.getSpokenTextList());
    }

    @Test
    public void appVersionIsTheManifestVersionName() throws Exception {
        // The expected value is the versionName from the build's manifest, the same one the update
        // check compares against.
        assertEquals("2.1.0", app.call("getAppVersion", "{}").getString("version"));
    }

    @Test
    public void setupFlagIsKeptAcrossRestart() throws Exception {
        // Preferences start empty in each test, so the flag reads false. A set call without a
        // complete field stores true.
        assertFalse(app.call("getPosSetupComplete", "{}").getBoolean("complete"));
        app.call("setPosSetupComplete", "{}");
        assertTrue(app.call("getPosSetupComplete", "{}").getBoolean("complete"));
        app.call("setPosSetupComplete", "{\"complete\":false}");
        app.call("setPosSetupComplete", "{\"complete\":true}");
        // Tearing the activity down and starting a new PosApp keeps the same application
        // preferences, so only a value that was persisted can read true afterwards.
        app.controller.pause().stop().destroy();
        app = PosApp.start();
        assertTrue(app.call("getPosSetupComplete", "{}").getBoolean("complete"));
    }

    @Test
    public void updateCheckOffersOnlyAnotherVersion() throws Exception {
        String latest = "/desktop/ongi-pos/android/latest.json";
        // The server is up but nothing is served yet, so the check sees a 404 and reports http_404
        // as its reason.
        base();
        assertEquals("http_404", app.call("checkForUpdates", "{}").getString("reason"));
        serve(latest, "{\"version\":\"2.1.0\",\"downloadUrl\":\"" + base() + "/a.apk\"}");
        // The served version equals the installed 2.1.0, so the check answers no_update instead of
        // offering the update.
        assertEquals("no_update", app.call("checkForUpdates", "{}").getString("reason"));

        // The listener is registered before the check so the updateStatus event is captured.
        // Events arrive under the listener's callback id, with their payload under data.
        String listener = app.listen("updateStatus");
        serve(latest, "{\"version\":\"2.2.0\",\"downloadUrl\":\"" + base() + "/a.apk\"}");
        JSONObject offered = app.call("checkForUpdates", "{}");
        assertTrue(offered.getBoolean("ok"));
        assertEquals("2.2.0", offered.getString("version"));
        assertEquals(base() + "/a.apk", offered.getString("downloadUrl"));
        JSONObject status = app.await(listener).getJSONObject("data");
        assertEquals("update-available", status.getString("phase"));
        assertEquals("2.1.0", status.getString("currentVersion"));
    }

    @Test
    public void installsTheDownloadedApkOnlyWhenItsSignerMatches() throws Exception {
        // Before any successful check there is no pending update, so installing is rejected.
        assertEquals("no_pending_update", app.call("quitAndInstall", "{}").getString("message"));

        serve("/desktop/ongi-pos/android/latest.json", "{\"version\":\"2.2.0\",\"downloadUrl\":\"" + base() + "/a.apk\"}");
        serve("/a.apk", "APK");
        app.call("checkForUpdates", "{}");
        ShadowPackageManager pm = shadowOf(app.activity.getPackageManager());
        // Gives the installed package and the downloaded archive the same signer, which is the
        // case where the install goes ahead.
        pm.getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy("0102");
        // The cache-dir file that the plugin's download ends up in, going by the assertions below.
        // Its archive info is registered under this absolute path.
        File apk = new File(app.activity.getCacheDir(), "ongi-pos-update.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.signingInfo = signedBy("0102");
        pm.setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        assertTrue(app.call("quitAndInstall", "{}").getBoolean("ok"));
        Intent installer = shadowOf(app.activity).getNextStartedActivity();
        // The installer gets a content URI from the app's FileProvider, not a file path, together
        // with the APK MIME type. The file stays in place for the installer to read.
        assertEquals("content://" + PACKAGE + ".fileprovider/cache/ongi-pos-update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(apk.exists());

        // The same archive object is given a different signer and registered again. The pending
        // update from the earlier check is still there, so the call gets as far as the signer
        // comparison.
        archive.signingInfo = signedBy("0303");
        pm.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        assertEquals("apk_signature_mismatch", app.call("quitAndInstall", "{}").getString("message"));
        // On a signer mismatch the plugin rejects the call and deletes the downloaded file.
        assertFalse(apk.exists());
    }

    @Test
    public void lockTaskModeGoesOnAndOff() throws Exception {
        ActivityManager am = app.activity.getSystemService(ActivityManager.class);
        // enterKioskLockTask and kioskOpen both lock the task, and exitKioskLockTask and
        // kioskClose both release it. The shadow ActivityManager reports each state change.
        assertTrue(app.call("enterKioskLockTask", "{}").getBoolean("ok"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        app.call("exitKioskLockTask", "{}");
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());

        assertTrue(app.call("kioskOpen", "{}").getBoolean("ok"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        assertTrue(app.call("kioskClose", "{}").getBoolean("ok"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
    }

    @Test
    public void customerDisplayShowsTheRouteOnTheSecondScreen() throws Exception {
        // With only the built-in display present, the answer carries an error field instead of
        // showing anything.
        assertEquals("no_external_display", app.call("openPresentationDisplay", "{}").getString("error"));

        // Adds an external display with an 800 by 480 dp size so the plugin finds a second screen.
        ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        String listener = app.listen("presentationClosed");
        assertTrue(app.call("openPresentationDisplay", "{}").getBoolean("ok"));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof Presentation && shown.isShowing());
        // The page is the first child of the Presentation's content view.
        WebView page = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // With no route given, the bundled index.html is loaded with the default hash route
        // /qr-display.
        assertEquals("file:///android_asset/public/index.html#/qr-display", shadowOf(page).getLastLoadedUrl());

        // Opening again with a route dismisses the shown presentation and shows a new one, whose
        // page uses the given route as its hash.
        assertTrue(app.call("openPresentationDisplay", "{\"route\":\"/menu\"}").getBoolean("ok"));
        assertFalse(shown.isShowing());
        shown = ShadowDialog.getLatestDialog();
        page = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/public/index.html#/menu", shadowOf(page).getLastLoadedUrl());

        // Closing dismisses the presentation and fires presentationClosed. await fails with
        // "nothing arrived" if that event never reaches the listener.
        assertTrue(app.call("closePresentationDisplay", "{}").getBoolean("ok"));
        assertFalse(shown.isShowing());
        app.await(listener);
    }
}
