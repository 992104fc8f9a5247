/*
 * Maps a result code to a fixed English message; any code outside the five listed gets a generic
 * message that includes the number.
 */
package com.dalmevia.kds.global.util;

import android.content.Context;

/**
 * Readable messages for the result codes of the passport server and the account module.
 */
public class FFMessage {

    public static String getErrorMsg(Context context, int code) {
        switch (code) {
            // Other codes, such as the 20014 session drop, fall through to the default message.
            case 20010:
                return "Invalid request.";
            case 20011:
                return "The server answer could not be read.";
            case 20015:
                return "This account is already bound to another player.";
            case 20017:
                return "The current user is already bound to another account of this type.";
            case 20019:
                return "This account is not bound to the current user.";
            default:
                // For example, code 500 gives "Unknown error (code 500).".
                return "Unknown error (code " + code + ").";
        }
    }
}
