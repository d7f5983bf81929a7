package com.lanteren.vpn.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.prefs.RemoteConfig;

import free.vpn.unblock.proxy.hypernet.R;

/**
 * The update prompt: RemoteConfig's update_message, and a button that opens update_url (a link,
 * or a package name for its store page). It can't be dismissed when is_force is set.
 */
public class UpdateDialog extends MessageDialog {

    public UpdateDialog(Context context) {
        super(context, R.string.update_message_default, R.string.update_button);
    }

    @Override
    public void show() {
        String text = RemoteConfig.getString("update_message", "");
        if (!TextUtils.isEmpty(text)) {
            message.setText(text);
        }
        setCancelable(!RemoteConfig.getBoolean("is_force", false));
        super.show();
    }

    @Override
    void onOk() {
        String url = RemoteConfig.getString("update_url", getContext().getPackageName());
        if (!url.contains("://")) {
            url = "market://details?id=" + url;
        }
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        if (!RemoteConfig.getBoolean("is_force", false)) {
            dismiss();
        }
    }
}
