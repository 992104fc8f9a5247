/*
 * A plain mutable holder for SDK-wide settings. Each field keeps its default, false or null, until
 * its setter is called, and no setter checks the value it is given.
 */
package com.dalmevia.kds.global;

/**
 * SDK-wide settings: debug flag, game id, offline login and the payment callback id.
 */
public class CpsConfig {
    private boolean debug;
    /**
     * Stays null until setGameId is called; getGameId returns it as stored.
     */
    private String gameId;
    private boolean offlineEnable;
    private String callbackId;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public boolean isOfflineEnable() {
        return offlineEnable;
    }

    public void setOfflineEnable(boolean offlineEnable) {
        this.offlineEnable = offlineEnable;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }
}
