/*
 * Holds the passport endpoint URLs as static fields. init fills each one by appending a fixed path
 * to passportUrl plus "/passport". They stay null until init runs, and each further init
 * overwrites every one of them.
 */
package com.dalmevia.kds.global.account;

/**
 * Passport endpoints. They are built from the init JSON's Cps.passportUrl when the account
 * module is initialised.
 */
class Constants {

    static String sessionKeyLoginUrl;
    static String accountLoginUrl;
    static String accountLoginNotAutoBindUrl;
    static String accountSocialLoginUrl;
    static String accountSocialLoginNotAutoBindUrl;
    static String accountNewAccountUrl;
    static String accountBindUrl;
    static String accountUpdateBindUrl;
    static String accountUnbindUrl;
    static String emailRegisterUrl;
    static String emailLoginUrl;
    static String historyPaidUrl;

    static void init(String passportUrl) {
        // Plain string joining: with passportUrl "B", accountLoginUrl becomes
        // "B/passport/login/guest" and historyPaidUrl becomes "B/passport/history/paid".
        String base = passportUrl + "/passport";
        sessionKeyLoginUrl = base + "/login/session";
        accountLoginUrl = base + "/login/guest";
        accountLoginNotAutoBindUrl = base + "/login/guest/noautobind";
        accountSocialLoginUrl = base + "/login/social";
        accountSocialLoginNotAutoBindUrl = base + "/login/social/noautobind";
        accountNewAccountUrl = base + "/account/new";
        accountBindUrl = base + "/bind";
        accountUpdateBindUrl = base + "/bind/update";
        accountUnbindUrl = base + "/unbind";
        emailRegisterUrl = base + "/email/register";
        emailLoginUrl = base + "/email/login";
        historyPaidUrl = base + "/history/paid";
    }
}
