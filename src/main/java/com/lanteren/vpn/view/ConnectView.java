package com.lanteren.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanteren.vpn.utils.VpnManager;

import free.vpn.unblock.proxy.hypernet.R;

/**
 * The connect button of the home screen: a tap anywhere on it asks to connect when the VPN is off
 * and to stop it when it is on.
 */
public class ConnectView extends FrameLayout implements View.OnClickListener {

    public interface ConnectViewListener {
        void onConnectRequested();

        void onReconnectRequest();
    }

    public ConnectViewListener listener;

    private TextView button;

    public ConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_connect, this, true);
        button = findViewById(R.id.connect_button);
        setOnClickListener(this);
        showDisconnected();
    }

    public void showConnected() {
        show(R.string.connect_state_on, R.color.connect_on);
    }

    public void showDisconnected() {
        show(R.string.connect_state_off, R.color.connect_off);
    }

    public void showConnecting() {
        show(R.string.connect_state_connecting, R.color.connect_connecting);
    }

    /**
     * Only updates the UI: connecting when checked, off otherwise. Asks nothing of the listener.
     */
    public void setCheckOnlyUI(boolean checked) {
        if (checked) {
            showConnecting();
        } else {
            showDisconnected();
        }
    }

    /**
     * Connects as a tap would when the VPN is off.
     */
    public void autoConnect() {
        if (!VpnManager.getInstance().isConnected() && listener != null) {
            listener.onConnectRequested();
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (VpnManager.getInstance().isConnected()) {
            listener.onReconnectRequest();
        } else {
            listener.onConnectRequested();
        }
    }

    private void show(int word, int color) {
        button.setText(word);
        button.setBackgroundColor(ContextCompat.getColor(getContext(), color));
    }
}
