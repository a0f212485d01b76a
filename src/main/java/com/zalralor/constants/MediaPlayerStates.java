/*
 * The states the player service reports to its observers, from LOADING through DESTROYED.
 */
package com.zalralor.constants;

public enum MediaPlayerStates {
	LOADING, IDLE, PLAYING, PAUSED, COMPLETED, DESTROYED
}
