/*
 * Stateless static helpers; openStoreListing alone takes its Context from RemoteConfig.app instead
 * of an argument. Server JSON, whether freshly fetched by ServerListLoader or read back by
 * VpnManager, goes through parseServers, whose null covers both an absent and an unreadable list.
 * The loaders pass their server URLs through serverUrl, so one system property redirects all of
 * them.
 */
package com.lanteren.vpn.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanteren.vpn.bean.ServerGroup;

import app.prefs.AppInfo;
import app.prefs.RemoteConfig;

import java.util.List;
import java.util.Locale;

public class AppUtils {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.625 is 26.25,
        // giving 26, while at 2.75 it is 27.5 and gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Only reached if the package manager can't find this app's own package; callers get
            // an empty name here and 0 from getVersionCode.
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isChineseLocale() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void openStoreListing() {
        Context context = RemoteConfig.app;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // The same apps, in any order; no list counts as an empty one.
    public static boolean listsEqual(List<AppInfo> a, List<AppInfo> b) {
        int sizeA = a == null ? 0 : a.size();
        int sizeB = b == null ? 0 : b.size();
        // Equal sizes plus a.containsAll(b) decide the result, with elements compared by their
        // equals; when both sizes are 0 it returns true before touching a, which may then be null.
        return sizeA == sizeB && (sizeA == 0 || a.containsAll(b));
    }

    public static ServerGroup parseServers(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Malformed JSON makes Gson throw a JsonParseException subclass, and that returns null
            // just as an empty string does.
            return new Gson().fromJson(json, ServerGroup.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static void setTransparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // The translucent flag must be off and system bar backgrounds drawn for setStatusBarColor
        // to apply; the layout flags let the content extend under the now transparent status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    // The code's URLs name the maker's servers; the system property "hypernet.server"
    // (e.g. http://127.0.0.1:18080) replaces their scheme, host and port.
    public static String serverUrl(String url) {
        String server = System.getProperty("hypernet.server");
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }
}
