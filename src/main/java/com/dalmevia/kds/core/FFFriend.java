package com.dalmevia.kds.core;

/**
 * A social friend entry: open id, nickname and avatar.
 */
public class FFFriend {
    private String openId;
    private String nickname;
    private String avatarUrl;

    public String getOpenId() {
        return openId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
