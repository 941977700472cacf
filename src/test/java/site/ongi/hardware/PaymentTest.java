/*
 * Tests for the payment and payment-app methods, called through PosApp. The saved vendor picks the
 * path for each call. The default path answers in place. The vendor set by witpay() instead starts
 * the KPN app for a result, and the test answers with a result code and extras. viaApp bundles
 * that exchange and asserts the exact URI each call builds. Settings live in SharedPreferences,
 * and are checked after normalisation and across a restart. The health check reports a payment
 * entry and a printer entry to both the caller and its listeners.
 */
package site.ongi.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12 to 19: payment settings, KSNET and WITPAY payments, the WITPAY app's other jobs, the health check. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Package id of the payment app. Installing it changes how the config is saved and lets that
     * vendor's calls start the app at all.
     */
    private static final String KPN = "com.weroute.certpayapp.kpn";

    /**
     * Not final, because the first test replaces the app to simulate a restart.
     */
    private PosApp app = PosApp.start();

    /** WITPAY as the vendor, with its settings and the kpn payment app installed. */
    private void witpay() {
        // The app is installed before the config is set, because the saved van follows the
        // installed app. The regNo with dashes is stored as its digits alone, and the tidType van
        // is stored as VAN.
        PosApp.install(KPN);
        app.call("hardwareSetVendor", "{\"vendor\":\"WITPAY\"}");
        app.call("hardwareSetWitpayConfig", "{\"tid\":\"T1\",\"regNo\":\"123-45-67890\",\"tidType\":\"van\"}");
    }

    /** Sends a call, checks the Intent it starts, hands back the app's answer and returns the result. */
    private JSONObject viaApp(String method, String options, String uri, int resultCode, Intent answer) {
        // The call is sent without waiting. started() then runs the looper until the plugin starts
        // an activity for a result, and answering that Intent lets the reply reach the page.
        String callbackId = app.send(method, options);
        Intent started = app.started();
        assertEquals(uri, started.getDataString());
        app.answer(started, resultCode, answer);
        return app.result(callbackId);
    }

    /**
     * Arguments pair up as key, value, key, value. For example answer("responseCode", "0000")
     * yields one string extra. An odd count throws, because the last key has no value.
     */
    private static Intent answer(String... extras) {
        Intent data = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        return data;
    }

    @Test
    public void vendorAndKsnetUrlChooseThePaymentPathAlsoAfterRestart() throws Exception {
        app.call("hardwareSetKsnetUrl", "{\"url\":\"http://127.0.0.1:9\"}");
        app.call("hardwareSetVendor", "{\"vendor\":\"witpay\"}");
        // The KSNET URL is saved under its own preference key whatever the vendor is.
        assertEquals("http://127.0.0.1:9", PosApp.prefs().getString("ksnet_base_url", null));

        app.controller.pause().stop().destroy();
        // After the restart the lowercase witpay vendor is still in force. The two answers are
        // that path's own Korean messages for a zero amount and for a cancel without amount or
        // approval number.
        app = PosApp.start();
        assertEquals("결제 금액이 유효하지 않습니다.", app.call("hardwarePaymentApprove", "{\"amount\":0}").getString("errorMessage"));
        assertEquals("취소에 필요한 금액·승인번호가 없습니다.", app.call("hardwarePaymentCancel", "{}").getString("errorMessage"));

        app.call("hardwareSetVendor", "{\"vendor\":\"ksnet\"}");
        // On the ksnet path the same zero amount gives the code invalid_amount instead, which
        // shows the vendor decides the validation.
        assertEquals("invalid_amount", app.call("hardwarePaymentApprove", "{\"amount\":0}").getString("errorMessage"));
    }

    @Test
    public void ksnetApprovesAndCancelsOnItsOwnPath() throws Exception {
        // With no vendor saved, the default path approves at once. The approval number starts with
        // DEV, the auth number with DEVAUTH, and the card number comes back with a fixed mask.
        JSONObject approved = app.call("hardwarePaymentApprove", "{\"amount\":1000,\"orderCode\":\"O1\"}");
        assertTrue(approved.getBoolean("success"));
        assertTrue(approved.getString("approvalNo").startsWith("DEV"));
        assertTrue(approved.getString("authNo").startsWith("DEVAUTH"));
        assertEquals("****-****-****-0000", approved.getString("cardNoMasked"));
        assertTrue(app.call("hardwarePaymentCancel", "{\"amount\":1000}").getBoolean("success"));

        app.call("hardwareSetVendor", "{\"vendor\":\"acme\"}");
        // Any vendor the plugin does not know rejects approve and cancel alike, with the vendor
        // value appended to unsupported_vendor.
        assertEquals("unsupported_vendor:acme", app.call("hardwarePaymentApprove", "{\"amount\":1}").getString("errorMessage"));
        assertEquals("unsupported_vendor:acme", app.call("hardwarePaymentCancel", "{}").getString("errorMessage"));
    }

    @Test
    public void witpayConfigIsNormalisedAndFollowsTheInstalledApp() {
        // The stored values are normalised: van lowercased, tid trimmed, tidType uppercased, regNo
        // reduced to digits, and the test-server flag kept as a boolean.
        app.call("hardwareSetWitpayConfig", "{\"van\":\"KOCES\",\"tid\":\" T9 \",\"tidType\":\"pg\","
                + "\"regNo\":\"123-45-67890\",\"isTestServer\":true}");
        SharedPreferences prefs = PosApp.prefs();
        assertEquals("koces", prefs.getString("witpay_van", null));
        assertEquals("T9", prefs.getString("witpay_tid", null));
        assertEquals("PG", prefs.getString("witpay_tid_type", null));
        assertEquals("1234567890", prefs.getString("witpay_reg_no", null));
        assertTrue(prefs.getBoolean("witpay_test_server", false));

        PosApp.install(KPN);
        // Once KPN is installed, van is saved as kpn whatever was given, and an unknown tidType
        // such as x falls back to VAN.
        app.call("hardwareSetWitpayConfig", "{\"van\":\"koces\",\"tidType\":\"x\"}");
        assertEquals("kpn", prefs.getString("witpay_van", null));
        assertEquals("VAN", prefs.getString("witpay_tid_type", null));
    }

    @Test
    public void witpayApprovalStartsThePaymentAppAndMapsItsAnswer() throws Exception {
        witpay();
        // sumVal is a long and monthVal an int, matching how the plugin reads them back.
        // approvalNo is reported as authNo and cardNo as cardNoMasked.
        Intent ok = answer("approvalNo", "A1", "cardNo", "1234-****", "responseCode", "0000").putExtra("sumVal", 5000L)
                .putExtra("monthVal", 3);
        // The URI carries the amount as not editable, the install months, the orderCode as both
        // inputTag1 and merchantField, and the saved tid, digit-only regNo and type.
        JSONObject approved = viaApp("hardwarePaymentApprove", "{\"amount\":5000,\"orderCode\":\"O1\",\"installMonth\":3}",
                "witpay_payapp_kpn://card-approval?inputAmount=5000&inputAmountEditable=false"
                        + "&runStrategy=without-input-view&inputMonth=3&inputTag1=O1&merchantField=O1"
                        + "&tid=T1&regNo=1234567890&type=VAN&autoDownload=true&showResult=false",
                Activity.RESULT_OK, ok);
        assertTrue(approved.getBoolean("success"));
        assertEquals("A1", approved.getString("authNo"));
        assertEquals("1234-****", approved.getString("cardNoMasked"));
        assertEquals(5000, approved.getLong("amount"));
        assertEquals(3, approved.getInt("installMonth"));

        String callbackId = app.send("hardwarePaymentApprove", "{\"amount\":5000}");
        // RESULT_CANCELED with responseCode 9998 is reported as a user cancellation rather than an
        // error.
        app.answer(app.started(), Activity.RESULT_CANCELED, answer("responseCode", "9998"));
        assertTrue(app.result(callbackId).getBoolean("userCancelled"));
    }

    @Test
    public void witpayCancelSendsTheRevokeWithAnEightDigitDate() throws Exception {
        witpay();
        // The date sent is the eight digits of originalDate. The approvalDate of x does not reach
        // the URI, and inputMonth defaults to 0. Success follows responseCode 0000 even though the
        // activity answered RESULT_CANCELED.
        JSONObject cancelled = viaApp("hardwarePaymentCancel",
                "{\"amount\":5000,\"approvalNo\":\"A1\",\"originalDate\":\"2026-12-01 10:00\",\"approvalDate\":\"x\"}",
                "witpay_payapp_kpn://card-revoke?inputAmount=5000&inputApprovalNo=A1&inputApprovalDate=20261201"
                        + "&inputMonth=0&tid=T1&regNo=1234567890&type=VAN&autoDownload=true&showResult=false",
                Activity.RESULT_CANCELED, answer("approvalNo", "A1", "responseCode", "0000"));
        assertTrue(cancelled.getBoolean("success"));
    }

    @Test
    public void witpayCallsWithMissingInputStartNothing() throws Exception {
        // The vendor is set but KPN is not installed, so approval stops with the not-installed
        // message.
        app.call("hardwareSetVendor", "{\"vendor\":\"witpay\"}");
        assertEquals("WITPAY 결제앱이 설치되어 있지 않습니다. 결제앱을 설치한 뒤 다시 시도해 주세요.",
                app.call("hardwarePaymentApprove", "{\"amount\":100}").getString("errorMessage"));
        witpay();
        // A negative amount, a blank authNo, a missing amount and a blank print message are each
        // refused before any Intent is built. The null check below shows that no call started the
        // app.
        assertFalse(app.call("hardwarePaymentApprove", "{\"amount\":-5}").getBoolean("success"));
        assertFalse(app.call("hardwarePaymentCancel", "{\"amount\":100,\"authNo\":\" \"}").getBoolean("success"));
        assertFalse(app.call("hardwarePaymentCancel", "{\"authNo\":\"A1\"}").getBoolean("success"));
        assertEquals("출력할 내용이 없습니다.", app.call("hardwareWitpayPrint", "{\"message\":\" \"}").getString("errorMessage"));
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void witpayPrintMapsTheResponseCodes() throws Exception {
        witpay();
        // The message travels percent-encoded as the message query parameter of the print URI.
        String uri = "witpay_payapp_kpn://print?message=%EC%98%81%EC%88%98%EC%A6%9D";
        // responseCode 0000 means success, while 8001 and 8002 map to the paper and printer error
        // messages.
        assertTrue(viaApp("hardwareWitpayPrint", "{\"message\":\"영수증\"}", uri, Activity.RESULT_OK,
                answer("responseCode", "0000")).getBoolean("success"));
        assertEquals("용지가 부족합니다.", viaApp("hardwareWitpayPrint", "{\"message\":\"영수증\"}", uri,
                Activity.RESULT_OK, answer("responseCode", "8001")).getString("errorMessage"));
        assertEquals("프린터 오류입니다.", viaApp("hardwareWitpayPrint", "{\"message\":\"영수증\"}", uri,
                Activity.RESULT_OK, answer("responseCode", "8002")).getString("errorMessage"));
    }

    @Test
    public void witpayTidJobsUseTheGivenOrSavedTid() throws Exception {
        PosApp.install(KPN);
        // With KPN installed but no tid given or saved, the download is refused. Setting the
        // active tid with a tid but no regNo is refused with a different message.
        assertEquals("TID가 설정되어 있지 않습니다. 관리자에게 TID 등록을 요청해 주세요.",
                app.call("witpayDownloadTid", "{\"regNo\":\"1\"}").getString("errorMessage"));
        assertEquals("TID 또는 사업자등록번호가 설정되어 있지 않습니다.",
                app.call("witpaySetActiveTid", "{\"tid\":\"T1\"}").getString("errorMessage"));

        Intent changed = new Intent().putExtra("hasChanges", true);
        // The manage-tid URI carries no query, and the hasChanges extra is passed back as it came.
        assertTrue(viaApp("witpayOpenTidManager", "{}", "witpay_payapp_kpn://manage-tid", Activity.RESULT_OK, changed)
                .getBoolean("hasChanges"));

        // regNo 12-3 becomes 123 and type pg becomes PG. The download stores tid, regNo and type,
        // which is why the later call with empty options rebuilds the same query.
        JSONObject downloaded = viaApp("witpayDownloadTid", "{\"tid\":\"T2\",\"regNo\":\"12-3\",\"type\":\"pg\"}",
                "witpay_payapp_kpn://download?tid=T2&regNo=123&type=PG", Activity.RESULT_OK,
                answer("responseCode", "0000", "tid", "T2"));
        assertEquals("T2", downloaded.getString("tid"));
        assertEquals("PG", PosApp.prefs().getString("witpay_tid_type", null));

        // A responseCode other than 0000, such as 9000, fails the call and uses message1 as the
        // errorMessage.
        JSONObject active = viaApp("witpaySetActiveTid", "{}", "witpay_payapp_kpn://set-active-tid?tid=T2&regNo=123&type=PG",
                Activity.RESULT_OK, answer("responseCode", "9000", "message1", "실패"));
        assertFalse(active.getBoolean("success"));
        assertEquals("실패", active.getString("errorMessage"));
    }

    @Test
    public void witpayInstallCheckAndStorePage() throws Exception {
        assertFalse(app.call("witpayCheckInstalled", "{}").getBoolean("installed"));
        // The store page is opened even though the app is missing, using the market URI for KPN.
        assertTrue(app.call("witpayOpenInstall", "{}").getBoolean("ok"));
        assertEquals("market://details?id=" + KPN, shadowOf(app.activity).getNextStartedActivity().getDataString());
        PosApp.install(KPN);
        assertTrue(app.call("witpayCheckInstalled", "{}").getBoolean("installed"));
    }

    @Test
    public void healthCheckReportsPaymentAndPrinterToCallerAndListeners() throws Exception {
        // The listener is registered first so the hardwareHealthStatus event is caught. Its data
        // must equal the checks the call returned.
        String listener = app.listen("hardwareHealthStatus");
        JSONArray checks = app.call("hardwareHealthCheck", "{}").getJSONArray("checks");
        // On the default vendor without the VAN package, the payment entry is not ok. With nothing
        // saved, the printer entry says not_configured.
        assertEquals("{\"kind\":\"payment\",\"ok\":false,\"message\":\"KSNET Android VAN\"}", checks.getString(0));
        assertEquals("not_configured", checks.getJSONObject(1).getString("message"));
        assertEquals(checks.toString(), app.await(listener).getJSONObject("data").getJSONArray("checks").toString());

        // Installing the VAN package turns the payment entry ok, and a saved Bluetooth address
        // makes the printer entry configured.
        PosApp.install(KsnetVanBridge.KSNET_VAN_PACKAGE);
        app.call("hardwareAddBluetoothPrinter", "{\"address\":\"00:11:22:33:44:55\"}");
        checks = app.call("hardwareHealthCheck", "{}").getJSONArray("checks");
        assertTrue(checks.getJSONObject(0).getBoolean("ok"));
        assertEquals("configured", checks.getJSONObject(1).getString("message"));

        witpay();
        // With the built-in printer service installed, the printer entry names it even though a
        // Bluetooth printer is still saved. The payment entry follows the vendor set by witpay().
        PosApp.install("woyou.aidlservice.jiuiv5");
        checks = app.call("hardwareHealthCheck", "{}").getJSONArray("checks");
        assertEquals("WITPAY 결제앱 연결됨", checks.getJSONObject(0).getString("message"));
        assertEquals("sunmi_internal", checks.getJSONObject(1).getString("message"));
    }
}
