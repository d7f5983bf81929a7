package com.lanteren.vpn.view;

import android.content.Context;
import android.view.View;

import com.lanteren.vpn.utils.VpnManager;

import free.vpn.unblock.proxy.hypernet.R;

/**
 * The app list changed while connected: reconnect now (stops the VPN, and the screen's
 * onVpnDisconnected reconnects) or leave without reconnecting.
 */
public class ExitConfirmDialog extends MessageDialog {

    public interface Listener {
        void onExitConfirmed();
    }

    private Listener listener;

    public ExitConfirmDialog(Context context) {
        super(context, R.string.exit_confirm_message, R.string.exit_confirm_reconnect);
        cancel.setText(R.string.exit_confirm_leave);
        cancel.setVisibility(View.VISIBLE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    void onOk() {
        dismiss();
        VpnManager.getInstance().stop(false);
    }

    @Override
    void onCancel() {
        dismiss();
        if (listener != null) {
            listener.onExitConfirmed();
        }
    }
}
