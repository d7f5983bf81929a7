/*
 * Only supplies the no-network message and the OK label to MessageDialog, whose OK handler just
 * dismisses the dialog.
 */
package com.lanteren.vpn.view;

import android.content.Context;

import free.vpn.unblock.proxy.hypernet.R;

/**
 * Shown when there is no network.
 */
public class NetworkNoticeDialog extends MessageDialog {
    public NetworkNoticeDialog(Context context) {
        super(context, R.string.network_notice_message, R.string.dialog_ok);
    }
}
