// Stand-in for Play Games' com.google.android.gms.games.Player.
package com.google.android.gms.games;

/**
 * A Play Games player.
 */
public class Player {
    private final String displayName;

    Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
