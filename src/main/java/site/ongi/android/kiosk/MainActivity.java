/*
 * Host activity for the web app: it registers the hardware plugin with the Capacitor bridge before
 * super.onCreate builds that bridge.
 */
package site.ongi.android.kiosk;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import site.ongi.hardware.OngiHardwarePlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OngiHardwarePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
