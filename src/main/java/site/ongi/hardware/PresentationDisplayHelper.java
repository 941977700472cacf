/*
 * Shows a bundled web page on a secondary presentation display and removes it again. The single
 * presentation field holds the current Presentation: show replaces it and dismiss clears it, so
 * one helper shows at most one.
 */
package site.ongi.hardware;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebView;

/** 외부 디스플레이 Presentation WebView */
public final class PresentationDisplayHelper {

    private final Activity activity;
    private Presentation presentation;

    public PresentationDisplayHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns false without an activity, display service or presentation display, and otherwise
     * uses the first display. A route starting with "/" becomes the hash, e.g. "/menu" gives
     * "#/menu", while null or "menu" falls back to "#/qr-display".
     */
    public boolean show(String route) {
        if (activity == null) {
            return false;
        }
        DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) {
            return false;
        }
        Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length == 0) {
            return false;
        }
        dismiss();
        final String hashRoute =
                route != null && route.startsWith("/") ? "#" + route : "#/qr-display";
        presentation = new Presentation(activity, displays[0]) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                WebView wv = new WebView(getContext());
                wv.getSettings().setJavaScriptEnabled(true);
                wv.loadUrl("file:///android_asset/public/index.html" + hashRoute);
                setContentView(wv);
            }
        };
        presentation.show();
        return true;
    }

    public void dismiss() {
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
    }
}
