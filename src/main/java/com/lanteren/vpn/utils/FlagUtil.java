package com.lanteren.vpn.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class FlagUtil {

    /**
     * The drawable "flag_" + the lower-case country code, or null when there is none.
     */
    public static Drawable getFlagDrawable(Context ctx, String code) {
        if (code == null) {
            return null;
        }
        int id = ctx.getResources().getIdentifier("flag_" + code.toLowerCase(Locale.US), "drawable", ctx.getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(ctx, id);
    }
}
