/*
 * Enters and leaves Android lock task mode for the wrapped activity, swallowing exceptions so
 * callers get only a boolean or nothing.
 */
package site.ongi.hardware;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

/** 키오스크 고정 모드(LockTask) 진입/해제 */
public final class KioskLockTaskHelper {

    private final Activity activity;

    public KioskLockTaskHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * True if lock task was just started or was already active in any mode. False for a null
     * activity, a missing ActivityManager or any exception.
     */
    public boolean enterLockTask() {
        if (activity == null) {
            return false;
        }
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                activity.startLockTask();
                return true;
            }
            return am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } catch (Exception ignored) {
            return false;
        }
    }

    public void exitLockTask() {
        if (activity == null) {
            return;
        }
        try {
            activity.stopLockTask();
        } catch (Exception ignored) {
            // noop
        }
    }
}
