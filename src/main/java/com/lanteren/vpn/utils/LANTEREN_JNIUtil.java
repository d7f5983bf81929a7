/*
 * Loads the LANTEREN native library when the class initializes; both native methods are
 * implemented there.
 */
package com.lanteren.vpn.utils;

public class LANTEREN_JNIUtil {
    static {
        System.loadLibrary("LANTEREN");
    }

    public static native String a(Object cxt);
    public static native String c(Object cxt);
}
