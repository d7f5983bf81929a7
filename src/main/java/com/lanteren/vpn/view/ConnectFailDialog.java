package com.lanteren.vpn.view;

import android.content.Context;

import free.vpn.unblock.proxy.hypernet.R;

/**
 * Shown when the VPN permission is refused.
 */
public class ConnectFailDialog extends MessageDialog {
    public ConnectFailDialog(Context context) {
        super(context, R.string.connect_fail_message, R.string.dialog_ok);
    }
}
