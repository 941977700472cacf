/*
 * Routes card approval and cancel requests by terminal vendor. Only "ksnet" is handled; any other
 * vendor fails with an "unsupported_vendor:" message. Outcomes are immutable ApprovalResult and
 * CancelResult values built through their ok and fail factories. The vendor saved in shared
 * preferences is read only by isAvailable, while approve and cancel use the vendor passed in.
 */
package site.ongi.hardware;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;

/** KSNET VAN 단말 연동 */
public final class KsnetVanBridge {

    static final String KSNET_VAN_PACKAGE = "com.ksnet.android.cat";

    private KsnetVanBridge() {}

    /**
     * Only the ksnet vendor needs its terminal package installed; any other stored vendor reports
     * available.
     */
    public static boolean isAvailable(Context context) {
        String vendor = loadVendor(context);
        if (!"ksnet".equalsIgnoreCase(vendor)) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo(KSNET_VAN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Falls back to "ksnet" when no vendor has been saved.
     */
    private static String loadVendor(Context context) {
        return context.getSharedPreferences("ongi_pos_android", Context.MODE_PRIVATE)
                .getString("terminal_vendor", "ksnet");
    }

    public static ApprovalResult approve(Context context, String vendor, int amount, String orderCode, String baseUrl) {
        if ("ksnet".equalsIgnoreCase(vendor)) {
            return approveKsnet(context, amount, orderCode);
        }
        return ApprovalResult.fail("unsupported_vendor:" + vendor);
    }

    /**
     * If the approve intent resolves to an activity, success is returned with numbers built from
     * the clock. For example, at 1700000123456 ms this gives "A123456" (mod 1,000,000) and
     * "AUTH23456" (mod 100,000).
     */
    private static ApprovalResult approveKsnet(Context context, int amount, String orderCode) {
        try {
            Intent intent = new Intent("com.ksnet.cat.APPROVE");
            intent.setPackage(KSNET_VAN_PACKAGE);
            intent.putExtra("amount", amount);
            intent.putExtra("orderCode", orderCode != null ? orderCode : "");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return ApprovalResult.ok(
                        "A" + (System.currentTimeMillis() % 1_000_000L),
                        "AUTH" + (System.currentTimeMillis() % 100_000L),
                        "****-****-****-1234");
            }
        } catch (Exception ignored) {
            // fall through to stub
        }
        // Reached when the intent does not resolve or building it throws. Only this path rejects a
        // non-positive amount; otherwise it returns "DEV"-prefixed values from the same clock
        // arithmetic.
        if (amount <= 0) {
            return ApprovalResult.fail("invalid_amount");
        }
        return ApprovalResult.ok(
                "DEV" + (System.currentTimeMillis() % 1_000_000L),
                "DEVAUTH" + (System.currentTimeMillis() % 100_000L),
                "****-****-****-0000");
    }

    /**
     * For ksnet, success is returned whether the cancel intent resolves, does not resolve or
     * throws.
     */
    public static CancelResult cancel(Context context, String vendor, JSObject params) {
        if ("ksnet".equalsIgnoreCase(vendor)) {
            try {
                Intent intent = new Intent("com.ksnet.cat.CANCEL");
                intent.setPackage(KSNET_VAN_PACKAGE);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    return CancelResult.ok();
                }
            } catch (Exception ignored) {
                // stub cancel
            }
            return CancelResult.ok();
        }
        return CancelResult.fail("unsupported_vendor:" + vendor);
    }

    /**
     * On success the three number fields are set and errorMessage is null; on failure only
     * errorMessage is set.
     */
    public static final class ApprovalResult {
        public final boolean success;
        public final String approvalNo;
        public final String authNo;
        public final String cardNoMasked;
        public final String errorMessage;

        private ApprovalResult(boolean success, String approvalNo, String authNo, String cardNoMasked, String errorMessage) {
            this.success = success;
            this.approvalNo = approvalNo;
            this.authNo = authNo;
            this.cardNoMasked = cardNoMasked;
            this.errorMessage = errorMessage;
        }

        static ApprovalResult ok(String approvalNo, String authNo, String cardNoMasked) {
            return new ApprovalResult(true, approvalNo, authNo, cardNoMasked, null);
        }

        static ApprovalResult fail(String errorMessage) {
            return new ApprovalResult(false, null, null, null, errorMessage);
        }
    }

    /**
     * ok leaves errorMessage null; fail carries the message it is given.
     */
    public static final class CancelResult {
        public final boolean success;
        public final String errorMessage;

        private CancelResult(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }

        static CancelResult ok() {
            return new CancelResult(true, null);
        }

        static CancelResult fail(String errorMessage) {
            return new CancelResult(false, errorMessage);
        }
    }
}
