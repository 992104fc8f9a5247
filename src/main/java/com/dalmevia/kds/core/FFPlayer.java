package com.dalmevia.kds.core;

/**
 * The in-game role set by enterGame. String fields default to "", so callers may compare them
 * before a player is set.
 */
public class FFPlayer {
    private String playerName = "";
    private String playerId = "";
    private String serverId = "";
    private String level = "";
    private String vipLevel = "";
    private long createTime;

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
