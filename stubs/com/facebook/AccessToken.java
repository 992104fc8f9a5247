// Stand-in for the Facebook SDK's com.facebook.AccessToken.
package com.facebook;

/**
 * A Facebook login's token, for the user it was issued to. Valid for 60 days.
 */
public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final long expiresAt;
    final String userId;
    final String name;
    final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        expiresAt = System.currentTimeMillis() + 60L * 24 * 3600 * 1000;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    public String getToken() {
        return token;
    }
}
