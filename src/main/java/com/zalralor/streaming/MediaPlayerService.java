/*
 * Loads the Music playlist through DataAccess when created and plays its items one at a time with
 * a single MediaPlayer, keeping the index of the current item. Every state change, a once-a-second
 * progress tick while playing, and each airplane mode broadcast go to the observers in a static
 * set, which they can join before the service exists. Other code reaches the running service
 * through getInstance, which is set in onCreate and cleared in onDestroy. startStreaming prepares
 * asynchronously, and onPrepared then starts playback through resume.
 */
package com.zalralor.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.Settings;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Plays the playlist of the settings' Music section and tells its observers what it does. */
public class MediaPlayerService extends AbstractService implements OnDataReadyListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	public static final String TAG = MediaPlayerService.class.getName();
	/**
	 * Copy-on-write, so an observer may register or unregister while a notification is looping
	 * over the set.
	 */
	private static final Set<MediaPlayerObserver> observers = new CopyOnWriteArraySet<MediaPlayerObserver>();
	private static MediaPlayerService instance = null;
	private MediaPlayer player;
	/**
	 * Replaced whole by onDataReady. The skip and streaming methods need it non-empty.
	 */
	private ArrayList<DataRow> playlist = new ArrayList<DataRow>();
	private int current = 0;
	/**
	 * False from startStreaming until onPrepared, so progress and elapsed time read 0 while no
	 * source is prepared.
	 */
	private boolean prepared = false;
	private MediaPlayerStates state = MediaPlayerStates.LOADING;

	private final Runnable progressReporter = new Runnable() {
		public void run(){
			// Stops rescheduling itself once playback stops, through pause or completion. resume
			// posts it again.
			if(isPlaying()){
				for(MediaPlayerObserver observer : observers)
					observer.handleProgressChanged(getProgress(), getElapsedTime());
				handler.postDelayed(this, 1000);
			}
		}
	};

	private final BroadcastReceiver airplaneModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent){
			for(MediaPlayerObserver observer : observers)
				observer.handleAirplaneModeChanged(getAirplaneMode());
		}
	};

	public static void registerObserver(MediaPlayerObserver observer){
		observers.add(observer);
	}

	public static void unRegisterObserver(MediaPlayerObserver observer){
		observers.remove(observer);
	}

	/** The running player, or null. */
	public static MediaPlayerService getInstance(){
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		instance = this;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		registerReceiver(airplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		confMan = ConfigurationManager.getConfig(getApplicationContext());
		// A cached playlist under a minute old comes back at once, so onDataReady may run before
		// onCreate returns.
		DataAccess.getInstance().getData(confMan.getMusicUrl(), true, AppSections.MUSIC, this, 60000L);
	}

	@Override
	public void onDestroy(){
		handler.removeCallbacks(progressReporter);
		unregisterReceiver(airplaneModeReceiver);
		player.release();
		// Cleared before observers hear DESTROYED, so any observer that checks getInstance at that
		// moment finds none.
		instance = null;
		setState(MediaPlayerStates.DESTROYED);
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDataReady(Object data){
		// data is the list DataAccess parses for the Music section. A new playlist always restarts
		// at the first item.
		playlist = (ArrayList<DataRow>) data;
		current = 0;
		setState(MediaPlayerStates.IDLE);
	}

	@Override
	public void onDataError(Exception e){
		Logger.loge(TAG, e.toString());
	}

	@Override
	public void onDataError(Exception e, String cmdId){
		Logger.loge(TAG, e.toString());
	}

	private void setState(MediaPlayerStates newState){
		state = newState;
		for(MediaPlayerObserver observer : observers)
			observer.handleStateChanged(newState);
	}

	/** Streams the current item from its start: LOADING now, PLAYING once it is prepared. */
	public void startStreaming(){
		// Observers hear LOADING before preparation begins. If setting the source fails, the error
		// is logged and the state stays LOADING.
		setState(MediaPlayerStates.LOADING);
		prepared = false;
		try {
			// Returns the player to its idle state, so a new source can be set whatever was
			// playing before.
			player.reset();
			player.setDataSource(getCurrentPlayingItem().getValue("url"));
			player.prepareAsync();
		} catch(Exception e){
			Logger.loge(TAG, e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer){
		prepared = true;
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer){
		// isPlaying turns false here, so the next progress tick stops rescheduling.
		setState(MediaPlayerStates.COMPLETED);
	}

	public void pause(){
		player.pause();
		setState(MediaPlayerStates.PAUSED);
	}

	/** Plays on from where it stopped. */
	public void resume(){
		player.start();
		setState(MediaPlayerStates.PLAYING);
		// Removed first, so repeated resumes leave only one pending tick instead of several.
		handler.removeCallbacks(progressReporter);
		handler.postDelayed(progressReporter, 1000);
	}

	public void playNextItem(){
		// Wraps past the end: with three items, index 2 goes to 0.
		current = (current + 1) % playlist.size();
		startStreaming();
	}

	public void playPrevItem(){
		// Adding the size keeps the left side non-negative, because Java's % keeps the sign of a
		// negative operand. With three items, 0 gives (0 + 3 - 1) % 3 = 2.
		current = (current + playlist.size() - 1) % playlist.size();
		startStreaming();
	}

	public boolean isPlaying(){
		return player.isPlaying();
	}

	public MediaPlayerStates getPlayerState(){
		return state;
	}

	/** Percent of the current track played. */
	public int getProgress(){
		// Example: 45000 ms into a 180000 ms track gives 4500000 / 180000 = 25.
		return prepared && player.getDuration() > 0 ? player.getCurrentPosition() * 100 / player.getDuration() : 0;
	}

	/** Time played of the current track, as m:ss. */
	public String getElapsedTime(){
		// Example: a position of 70000 ms gives 70 s, shown as 1:10.
		int seconds = prepared ? player.getCurrentPosition() / 1000 : 0;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public DataRow getCurrentPlayingItem(){
		return playlist.get(current);
	}

	public boolean getAirplaneMode(){
		// Reads the global setting on every call; a missing value counts as off.
		return Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}
}
