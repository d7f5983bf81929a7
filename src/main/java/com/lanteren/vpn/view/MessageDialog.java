package com.lanteren.vpn.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import free.vpn.unblock.proxy.hypernet.R;

/**
 * A message with an OK button, and a second button that subclasses may show. Both dismiss unless
 * a subclass does more.
 */
class MessageDialog extends Dialog {
    final TextView message;
    final Button cancel;

    MessageDialog(Context context, int messageRes, int okRes) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        message = findViewById(R.id.dialog_message);
        message.setText(messageRes);
        Button ok = findViewById(R.id.dialog_ok);
        ok.setText(okRes);
        ok.setOnClickListener(v -> onOk());
        cancel = findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(v -> onCancel());
    }

    void onOk() {
        dismiss();
    }

    void onCancel() {
        dismiss();
    }
}
