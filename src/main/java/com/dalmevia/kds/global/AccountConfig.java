/*
 * A plain mutable holder for the account module's settings; each field stays null or false until
 * its setter is called.
 */
package com.dalmevia.kds.global;

/**
 * Account module settings: game id, offline (guest) login and debug flag.
 */
public class AccountConfig {
    private String gameId;
    /**
     * Defaults to false, so offline login stays off unless setOfflineEnable(true) is called.
     */
    private boolean offlineEnable;
    private boolean debug;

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

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
