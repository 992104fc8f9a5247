/*
 * Keeps the player passed to enterGame in a static field; getPlayer returns a new FFPlayer until
 * one is set.
 */
package com.dalmevia.kds.core;

public class BasePlatform{
	private static FFPlayer mPlayer;
	
	public void enterGame(FFPlayer player) {
		mPlayer = player;
	}
	
	public static FFPlayer getPlayer() {
		if (mPlayer == null) {
			return new FFPlayer();
		}
		return mPlayer;
	}
}
