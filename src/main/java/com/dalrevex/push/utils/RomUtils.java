/*
 * Tells whether the device comes from Xiaomi, OPPO or vivo by comparing a fixed name, ignoring
 * case, with Build.MANUFACTURER or Build.BRAND; a match on either counts.
 */
package com.dalrevex.push.utils;

import android.os.Build;

/**
 * ROM判断工具类
 */
public class RomUtils {

    public static boolean isXiaomi() {
        return isRom("xiaomi");
    }

    public static boolean isOppo() {
        return isRom("oppo");
    }

    public static boolean isVivo() {
        return isRom("vivo");
    }

    /**
     * Matches the device's maker or brand, ignoring case.
     */
    private static boolean isRom(String name) {
        // The constant name is the receiver, so a null MANUFACTURER or BRAND yields false instead
        // of throwing.
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }
}
