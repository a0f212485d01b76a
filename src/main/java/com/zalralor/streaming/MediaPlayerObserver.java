/*
 * Callbacks from the player service. It calls the state overload with each new state, the
 * two-argument progress overload once a second while playing, and the airplane mode one on every
 * broadcast.
 */
package com.zalralor.streaming;

import com.zalralor.constants.MediaPlayerStates;

public interface MediaPlayerObserver {
	void handleStateChanged();
	void handleStateChanged(MediaPlayerStates newState);
	void handleProgressChanged();
	void handleProgressChanged(int progress);
	void handleProgressChanged(int position, String timeStr);
	void handleAirplaneModeChanged(boolean isAirplaneMode);
}
