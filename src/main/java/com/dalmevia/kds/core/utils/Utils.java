/*
 * Gives an MD5 hex string, checks whether a runtime permission is granted, and checks for an
 * installed package by delegating to FFUtils.checkApkExist.
 */
package com.dalmevia.kds.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing, permission and package helpers.
 */
public class Utils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes; "" for null.
     */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff and %02x keeps two digits per byte: byte -1 gives "ff" and
                // byte 5 gives "05", so the 16-byte digest becomes 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        // Returns true only for PERMISSION_GRANTED; a denied permission or any other answer gives
        // false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return FFUtils.checkApkExist(context, packageName);
    }
}
