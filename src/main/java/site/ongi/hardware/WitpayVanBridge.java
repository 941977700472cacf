/*
 * Builds Android view intents that drive an external card-payment app through custom URI schemes,
 * and turns the app's returned result into a JSObject. The stored PREF_VAN value picks one scheme
 * and one package name, and every builder reads it again on each call. isAvailable first aligns
 * that preference with whichever single package is installed, so calling it before a builder keeps
 * the scheme matched to the app on the device. Terminal settings (tid, registration number, tid
 * type, test-server flag) are read from the same SharedPreferences, and parseResult reads the
 * extras the launched activity sends back.
 */
package site.ongi.hardware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * WITPAY 결제앱 VAN 연동.
 */
public final class WitpayVanBridge {

    /**
     * Each scheme pairs with the package at the same flavor; vanFlavor decides which pair is used,
     * and anything other than koces selects the KPN pair.
     */
    private static final String SCHEME_KPN = "witpay_payapp_kpn";
    private static final String SCHEME_KOCES = "witpay_payapp_koces";
    private static final String PKG_KPN = "com.weroute.certpayapp.kpn";
    private static final String PKG_KOCES = "com.weroute.certpayapp.koces";

    /**
     * Package-private keys, so other classes in this package can read or write the same preference
     * entries this class uses.
     */
    static final String PREF_VAN = "witpay_van";
    static final String PREF_TID = "witpay_tid";
    static final String PREF_REG_NO = "witpay_reg_no";
    static final String PREF_TID_TYPE = "witpay_tid_type";
    static final String PREF_TEST_SERVER = "witpay_test_server";

    private WitpayVanBridge() {}

    /**
     * Compares case-insensitively against the already normalized flavor, so a stored "KOCES" still
     * yields SCHEME_KOCES.
     */
    static String scheme(SharedPreferences prefs) {
        return "koces".equalsIgnoreCase(vanFlavor(prefs)) ? SCHEME_KOCES : SCHEME_KPN;
    }

    static String installPackageName(SharedPreferences prefs) {
        return "koces".equalsIgnoreCase(vanFlavor(prefs)) ? PKG_KOCES : PKG_KPN;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a non-activity Context.
     */
    public static Intent buildMarketIntent(SharedPreferences prefs) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + installPackageName(prefs)));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Same store target as buildMarketIntent but as an https URL, for use where a market: URI
     * cannot be handled.
     */
    public static Intent buildMarketWebIntent(SharedPreferences prefs) {
        Intent i = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + installPackageName(prefs)));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Collapses the stored value to exactly "koces" or "kpn": a missing key or an unknown value
     * such as "abc" gives "kpn".
     */
    static String vanFlavor(SharedPreferences prefs) {
        String vanFlavor = prefs.getString(PREF_VAN, "kpn");
        return "koces".equalsIgnoreCase(vanFlavor) ? "koces" : "kpn";
    }

    /** 기기에 실제 설치된 패키지와 [PREF_VAN]을 맞춤. */
    static void syncVanFlavorWithInstalledApp(Context context, SharedPreferences prefs) {
        PackageManager pm = context.getPackageManager();
        boolean koces = isPackageInstalled(pm, PKG_KOCES);
        boolean kpn = isPackageInstalled(pm, PKG_KPN);
        if (koces && !kpn) {
            prefs.edit().putString(PREF_VAN, "koces").apply();
        } else if (kpn && !koces) {
            prefs.edit().putString(PREF_VAN, "kpn").apply();
        }
    }

    /**
     * Has a side effect: it may rewrite PREF_VAN through syncVanFlavorWithInstalledApp before any
     * check. It returns false at once for a null context.
     */
    public static boolean isAvailable(Context context, SharedPreferences prefs) {
        if (context == null) return false;
        PackageManager pm = context.getPackageManager();

        syncVanFlavorWithInstalledApp(context, prefs);

        // 결제앱 패키지가 설치되어 있거나 결제앱 스킴을 처리할 앱이 있으면 사용 가능.
        if (isPackageInstalled(pm, PKG_KOCES) || isPackageInstalled(pm, PKG_KPN)) {
            return true;
        }
        // Checks the current scheme first, then both schemes explicitly; the first three checks
        // repeat one of the later groups and only change the order in which they are tried.
        if (canResolveUri(pm, scheme(prefs) + "://card-approval")) return true;
        if (canResolveUri(pm, scheme(prefs) + "://manage-tid")) return true;
        if (canResolveUri(pm, scheme(prefs) + "://card-revoke")) return true;
        if (canResolveUri(pm, SCHEME_KOCES + "://card-approval")) return true;
        if (canResolveUri(pm, SCHEME_KOCES + "://manage-tid")) return true;
        if (canResolveUri(pm, SCHEME_KOCES + "://card-revoke")) return true;
        if (canResolveUri(pm, SCHEME_KPN + "://card-approval")) return true;
        if (canResolveUri(pm, SCHEME_KPN + "://manage-tid")) return true;
        if (canResolveUri(pm, SCHEME_KPN + "://card-revoke")) return true;
        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is turned into
     * false.
     */
    private static boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Resolves with the same categories toViewIntent adds, so a true result means the real request
     * intents would also find a default handler.
     */
    private static boolean canResolveUri(PackageManager pm, String uriString) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        // API 33 added the ResolveInfoFlags overload; older releases need the int-flag form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.resolveActivity(i, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY)) != null;
        }
        return pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * Appends terminal settings after the request-specific parameters, each trimmed and only when
     * non-blank. Example: tid " 123 ", regNo "", stored type "van" gives
     * tid=123&type=VAN&showResult=false, with no autoDownload because regNo is blank.
     */
    private static void appendCommonParams(Uri.Builder b, SharedPreferences prefs) {
        String tid = prefs.getString(PREF_TID, "");
        if (tid != null && !tid.trim().isEmpty()) {
            b.appendQueryParameter("tid", tid.trim());
        }
        String regNo = prefs.getString(PREF_REG_NO, "");
        if (regNo != null && !regNo.trim().isEmpty()) {
            b.appendQueryParameter("regNo", regNo.trim());
        }
        // Defaults to "VAN" when the key is absent, so type is sent even if never configured; a
        // stored blank string suppresses it.
        String type = prefs.getString(PREF_TID_TYPE, "VAN");
        if (type != null && !type.trim().isEmpty()) {
            b.appendQueryParameter("type", type.trim().toUpperCase(Locale.US));
        }
        if (prefs.getBoolean(PREF_TEST_SERVER, false)) {
            b.appendQueryParameter("isTestServer", "true");
        }
        // autoDownload is added only when tid, regNo and type are all non-blank, the same three
        // values that were appended above.
        boolean hasPaymentIdentity =
                tid != null
                        && !tid.trim().isEmpty()
                        && regNo != null
                        && !regNo.trim().isEmpty()
                        && type != null
                        && !type.trim().isEmpty();
        if (hasPaymentIdentity) {
            b.appendQueryParameter("autoDownload", "true");
        }
        b.appendQueryParameter("showResult", "false");
    }

    /**
     * Unlike appendCommonParams, every field is always sent, even as an empty string. regNo keeps
     * only digits, so "123-45-67890" becomes "1234567890"; a null or blank tidType becomes "VAN".
     */
    public static Intent buildDownloadIntent(
            SharedPreferences prefs, String tid, String regNo, String tidType) {
        Uri.Builder b =
                new Uri.Builder()
                        .scheme(scheme(prefs))
                        .authority("download")
                        .appendQueryParameter("tid", tid != null ? tid.trim() : "")
                        .appendQueryParameter("regNo", regNo != null ? regNo.replaceAll("\\D", "") : "")
                        .appendQueryParameter(
                                "type", tidType != null && !tidType.trim().isEmpty() ? tidType.trim().toUpperCase(Locale.US) : "VAN");
        if (prefs.getBoolean(PREF_TEST_SERVER, false)) {
            b.appendQueryParameter("isTestServer", "true");
        }
        return toViewIntent(b.build());
    }

    /**
     * Applies the same normalization as buildDownloadIntent but never adds the test-server flag.
     */
    public static Intent buildSetActiveTidIntent(
            SharedPreferences prefs, String tid, String regNo, String tidType) {
        Uri.Builder b =
                new Uri.Builder()
                        .scheme(scheme(prefs))
                        .authority("set-active-tid")
                        .appendQueryParameter("tid", tid != null ? tid.trim() : "")
                        .appendQueryParameter("regNo", regNo != null ? regNo.replaceAll("\\D", "") : "")
                        .appendQueryParameter(
                                "type", tidType != null && !tidType.trim().isEmpty() ? tidType.trim().toUpperCase(Locale.US) : "VAN");
        return toViewIntent(b.build());
    }

    /**
     * A null message is sent as an empty message parameter rather than being omitted.
     */
    public static Intent buildPrintIntent(SharedPreferences prefs, String message) {
        Uri.Builder b =
                new Uri.Builder()
                        .scheme(scheme(prefs))
                        .authority("print")
                        .appendQueryParameter("message", message == null ? "" : message);
        return toViewIntent(b.build());
    }

    /**
     * 신용카드 승인 요청 인텐트.
     */
    public static Intent buildApprovalIntent(
            SharedPreferences prefs, long amountWon, String merchantField, int installMonth) {
        Uri.Builder b =
                new Uri.Builder()
                        .scheme(scheme(prefs))
                        .authority("card-approval")
                        .appendQueryParameter("inputAmount", String.valueOf(amountWon))
                        // 결제앱에서 임의 금액 수정 불가
                        .appendQueryParameter("inputAmountEditable", "false")
                        // 결제앱의 금액 입력 화면 건너뜀
                        .appendQueryParameter("runStrategy", "without-input-view")
                        .appendQueryParameter("inputMonth", String.valueOf(Math.max(0, installMonth)));
        if (merchantField != null && !merchantField.trim().isEmpty()) {
            b.appendQueryParameter("inputTag1", merchantField.trim());
            b.appendQueryParameter("merchantField", merchantField.trim());
        }
        // Common parameters go last, after the request fields.
        appendCommonParams(b, prefs);
        return toViewIntent(b.build());
    }

    /**
     * approvalNo and approvalDate are passed through unchanged; normalizeApprovalDate can reduce a
     * date to the eight-digit form first.
     */
    public static Intent buildRevokeIntent(
            SharedPreferences prefs,
            long amountWon,
            String approvalNo,
            String approvalDate,
            int installMonth) {
        Uri.Builder b =
                new Uri.Builder()
                        .scheme(scheme(prefs))
                        .authority("card-revoke")
                        .appendQueryParameter("inputAmount", String.valueOf(amountWon))
                        .appendQueryParameter("inputApprovalNo", approvalNo)
                        .appendQueryParameter("inputApprovalDate", approvalDate)
                        .appendQueryParameter("inputMonth", String.valueOf(Math.max(0, installMonth)));
        appendCommonParams(b, prefs);
        return toViewIntent(b.build());
    }

    /**
     * Adds no task flags, unlike the market intents; only the categories used by canResolveUri are
     * set.
     */
    private static Intent toViewIntent(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        return i;
    }

    /**
     * Strips non-digits and keeps the first eight; a value with twelve digits keeps only its first
     * eight. Fewer than eight digits, null included, are replaced by today's local date as
     * yyyyMMdd, with MONTH + 1 because Calendar months start at zero.
     */
    public static String normalizeApprovalDate(String approvalDate) {
        String v = approvalDate == null ? "" : approvalDate.replaceAll("\\D", "");
        if (v.length() >= 8) return v.substring(0, 8);
        Calendar calendar = Calendar.getInstance();
        return String.format(
                Locale.US,
                "%04d%02d%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A null Intent is reported as a failure with a fixed message and no responseCode.
     */
    public static JSObject parseResult(int resultCode, Intent data) {
        JSObject out = new JSObject();
        if (data == null) {
            out.put("success", false);
            out.put("errorMessage", "WITPAY 결제앱 응답이 없습니다. 다시 시도해 주세요.");
            return out;
        }
        String approvalNo = data.getStringExtra("approvalNo");
        String responseCode = data.getStringExtra("responseCode");
        String message = data.getStringExtra("message1");
        // Success needs a non-blank approvalNo other than "X", plus either RESULT_OK or
        // responseCode "0000"; so RESULT_CANCELED with "0000" and an approval number still counts
        // as success.
        if (approvalNo != null
                && !approvalNo.trim().isEmpty()
                && !"X".equals(approvalNo)
                && (resultCode == Activity.RESULT_OK || "0000".equals(responseCode))) {
            out.put("success", true);
            out.put("approvalNo", approvalNo);
            // The same approval number is exposed under both approvalNo and authNo.
            out.put("authNo", approvalNo);
            putIfPresent(out, "approvalDate", data.getStringExtra("approvalDate"));
            putIfPresent(out, "transactionUniqueNo", data.getStringExtra("transactionUniqueNo"));
            putIfPresent(out, "cardNoMasked", data.getStringExtra("cardNo"));
            putIfPresent(out, "issuerName", data.getStringExtra("issuerName"));
            putIfPresent(out, "acquirerName", data.getStringExtra("acquirerName"));
            putIfPresent(out, "simplePaymentName", data.getStringExtra("simplePaymentName"));
            putIfPresent(out, "responseCode", responseCode);
            putIfPresent(out, "message", message);
            // -1 marks a missing sumVal extra, so amount is omitted unless the app sent a value of
            // zero or more; installMonth defaults to 0.
            long sumVal = data.getLongExtra("sumVal", -1L);
            if (sumVal >= 0) out.put("amount", sumVal);
            out.put("installMonth", data.getIntExtra("monthVal", 0));
            putIfPresent(out, "tid", data.getStringExtra("tid"));
            return out;
        }
        out.put("success", false);
        putIfPresent(out, "responseCode", responseCode);
        // userCancelled is set only for RESULT_CANCELED together with code "9998"; other
        // cancellations fall through to the generic message.
        if (resultCode == Activity.RESULT_CANCELED && "9998".equals(responseCode)) {
            out.put("userCancelled", true);
            out.put("errorMessage", "사용자가 결제를 취소했습니다.");
            return out;
        }
        // Prefers the app's trimmed message1 text; without it the fallback text depends on whether
        // the result code was RESULT_CANCELED.
        out.put(
                "errorMessage",
                message != null && !message.trim().isEmpty()
                        ? message.trim()
                        : (resultCode == Activity.RESULT_CANCELED ? "결제가 취소되었습니다." : "결제에 실패했습니다."));
        return out;
    }

    /**
     * Skips null and empty strings, but a whitespace-only value is still stored.
     */
    private static void putIfPresent(JSObject out, String key, String value) {
        if (value != null && !value.isEmpty()) {
            out.put(key, value);
        }
    }
}
