package com.lanteren.vpn.view;

import android.content.Context;

import free.vpn.unblock.proxy.hypernet.R;

/**
 * Shown when the user's region is not served.
 */
public class RegionNoticeDialog extends MessageDialog {
    public RegionNoticeDialog(Context context) {
        super(context, R.string.region_notice_message, R.string.dialog_ok);
    }
}
