package com.lanteren.vpn.base;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    // The screen in front, told when the VPN stops.
    private static BaseActivity resumed;

    /**
     * Called by VpnManager.stop: tells the resumed screen, if any, that the VPN is down.
     */
    public static void dispatchVpnDisconnected() {
        if (resumed != null) {
            resumed.onVpnDisconnected();
        }
    }

    public void onVpnDisconnected() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (resumed == this) {
            resumed = null;
        }
    }
}
