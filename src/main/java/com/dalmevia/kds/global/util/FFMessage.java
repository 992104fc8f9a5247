package com.dalmevia.kds.global.util;

import android.content.Context;

/**
 * Readable messages for the result codes of the passport server and the account module.
 */
public class FFMessage {

    public static String getErrorMsg(Context context, int code) {
        switch (code) {
            case 0:
                return "Successful.";
            case -1:
                return "No response from the server.";
            case 10000:
                return "Network error, please check the connection.";
            case 20000:
                return "Offline login successful.";
            case 20010:
                return "Invalid request.";
            case 20011:
                return "The server answer could not be read.";
            case 20012:
                return "Wrong e-mail or password.";
            case 20013:
                return "This e-mail is already registered.";
            case 20014:
                return "Session expired, please log in again.";
            case 20015:
                return "This account is already bound to another player.";
            case 20016:
                return "The current user is not bound to this account type.";
            case 20017:
                return "The current user is already bound to another account of this type.";
            case 20019:
                return "This account is not bound to the current user.";
            case 20021:
                return "Successful, nothing changed.";
            default:
                return "Unknown error (code " + code + ").";
        }
    }
}
