package com.dalmevia.kds.global.account;

/**
 * Purpose of a verification code sent to the player (the request's msgType).
 */
enum SMSType {
    BIND_EMAIL(3);

    private final int type;

    SMSType(int type) {
        this.type = type;
    }

    int getType() {
        return type;
    }
}
