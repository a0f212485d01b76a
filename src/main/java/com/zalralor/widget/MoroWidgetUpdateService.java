/*
 * Keeps a home-screen app widget in step with a recent-activity feed and, when the configuration
 * has a music section, with the shared media player. firstTimeSetup picks the layout, attaches
 * PendingIntents whose actions return through onStartCommand, selects the user tab and starts a
 * feed fetch. The fetched model arrives in onDataReady, and buildRecentActivityContent turns up to
 * eight of its entries into rows. Player callbacks swap play, pause and spinner visibility and
 * fill the track fields. Every change edits the one remoteViews tree, which updateAppWidget then
 * pushes whole.
 */
package com.zalralor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.zalralor.app_634.Main;
import com.zalralor.app_634.R;
import com.zalralor.app_634.RecentActivity;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.models.RecentActivityModel;
import com.zalralor.streaming.MediaPlayerObserver;
import com.zalralor.streaming.MediaPlayerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Serves as both player observer and feed listener, so DataAccess and MediaPlayerService call back
 * into this object, and those callbacks and the click actions all edit the same remoteViews.
 */
public class MoroWidgetUpdateService extends AbstractService implements MediaPlayerObserver, OnDataReadyListener {
		 
	public static final String 
		TAG = MoroWidgetUpdateService.class.getName();
	/**
	 * Component of MoroWidgetProvider, set once in onCreate; it names which widget instances
	 * updateAppWidget replaces.
	 */
	private ComponentName thisWidget;
	/**
	 * Static, so it outlives a single service instance; updateMediaStreamer re-reads it from the
	 * provider before most uses, and onDestroy sets it back to null.
	 */
	private static MediaPlayerService mediaPlayerService = null;
	
	/**
	 * Each action is both the Intent action put on a widget button in firstTimeSetup and the key
	 * onStartCommand matches to pick a handler.
	 */
	private static final String
	    ACTION_NEXT					= "com.zalralor.app_634.ACTION_NEXT",
	    ACTION_PLAY					= "com.zalralor.app_634.ACTION_PLAY",
	    ACTION_PREV					= "com.zalralor.app_634.ACTION_PREV",
	    ACTION_OFFICIALACTIVITY		= "com.zalralor.app_634.ACTION_OFFICIALACTIVITY",
	    ACTION_USERACTIVITY			= "com.zalralor.app_634.ACTION_USERACTIVITY",
	    ACTION_REFRESH				= "com.zalralor.app_634.ACTION_REFRESH";
	
    /**
     * The single layout tree for the whole widget; helpers change it in place and only
     * updateAppWidget sends it, so a change made with refreshView false appears at the next push.
     */
    private RemoteViews remoteViews;	
    /**
     * Last feed delivered to onDataReady; both tabs read their rows from it, so switching tabs
     * does not fetch again. While it is null, builds leave the feed area empty.
     */
    private RecentActivityModel activityDataModel;
    /**
     * Read from the configuration on the first fetch and reused by every later fetch, even by a
     * new service instance, since it is static.
     */
    private static String feedUrl = null;
    private Runnable activityUpdater;
    /**
     * Counter lowered by stopLoading and never below zero; onStartCommand runs button actions only
     * while it is at most 2.
     */
    private static byte servicesLoading = 0;
    /**
     * noMusic is true when the configuration has no music section; it selects the feed-only layout
     * and skips the player calls in setup and onDataReady.
     */
    private static boolean 
	    noMusic = false,
	    officialActivitySelected = false;	//false by default because the default recent activity tab is users.
    /**
     * Last state handled by handleStateChanged; starting at LOADING lets the first PAUSED or
     * PLAYING report pass its change check.
     */
    private MediaPlayerStates currState = MediaPlayerStates.LOADING;
    
    /**
     * Posted to handler by play() so the player call runs after the widget already shows the pause
     * button and spinner.
     */
    private Runnable 
		playMediaRunnable = new Runnable() { 
		    public void run(){
		    	// A paused stream continues where it stopped; any other state starts streaming
		    	// afresh.
		    	if(mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED)
		    		mediaPlayerService.resume();
		    	else
		    		mediaPlayerService.startStreaming();
		   }
	    }, 
	    pauseMediaRunnable = new Runnable() { 

		    @Override
		    public void run(){
		    	mediaPlayerService.pause();
		    }
	    },
	    loadOfficialActivity = new Runnable() { 
	    
		    public void run() {
		    	// The flag is set before building so buildRecentActivityContent takes the official
		    	// list; passing true also pushes the new rows.
		    	officialActivitySelected = true;
		    	buildRecentActivityContent(true);
		    }
	    },
	    loadUserActivity = new Runnable() { 
	    
		    @Override
		    public void run() {
		    	// Same as above for the users list.
		    	officialActivitySelected = false;
		    	buildRecentActivityContent(true);
		    }
    	}
	;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
                        
        // To prevent this from being run more than once
        if(remoteViews == null && thisWidget == null){
	        // All later updates address every instance of the provider's widget through this
	        // component name.
	        thisWidget = new ComponentName(this, MoroWidgetProvider.class);
	        
	        firstTimeSetup();
        }
    }
    
    
    private boolean updateMediaStreamer(){
    	// Fetches the player from the provider on each call; returns false when none is available,
    	// and callers then skip their player work.
    	mediaPlayerService = MoroWidgetProvider.getMediaStreamer(getApplicationContext());
    	
    	return mediaPlayerService != null;
    }
    
    
    @Override
	public int onStartCommand (final Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
    	
    	// A null intent, which a sticky restart can deliver, does nothing.
    	if(intent != null){
	    	String action = intent.getAction();
			
	    	if(ACTION_PLAY.equals(action)) {
	    		// Every button action runs only while servicesLoading is at most 2.
	    		if(servicesLoading <= 2){
	    			playButton();
	    		}
	    	} else if(ACTION_NEXT.equals(action)) {
	    		if(servicesLoading <= 2){
	    			nextButton();
	    		}
	    	} else if(ACTION_PREV.equals(action)) {
	    		if(servicesLoading <= 2){
	    			prevButton();
	    		}
	    	} else if(ACTION_REFRESH.equals(action)){
	    		if(servicesLoading <= 2){
	    			// The loading row is pushed at once so the click shows a response before the
	    			// feed comes back.
	    			loadingRecentActivity(true);
	    			getRecentActivity();
	    		}
	    	} else if(ACTION_OFFICIALACTIVITY.equals(action)){
	    		if(servicesLoading <= 2){
	    			officialActivityButton();
	    		}
	    	} else if(ACTION_USERACTIVITY.equals(action)){
	    		if(servicesLoading <= 2){
	    			userActivityButton();
	    		}
	    	} else {
	    		// Any other action, including none, rebuilds the whole widget through
	    		// firstTimeSetup.
	    		firstTimeSetup();
	    	}
    	}
    	// START_STICKY asks the system to restart the service if it is killed, which is why a null
    	// intent is handled above.
    	return START_STICKY;
    }
    
    
    private void stopLoading(){
    	// Each finished load lowers the count by one; at zero it stays at zero.
    	if(servicesLoading != 0)
    		servicesLoading--;//just loaded something
    }
    
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        
        // Drops any pending activityUpdater run, clears the shared player reference and stops
        // player callbacks to this instance.
        handler.removeCallbacks(activityUpdater);
        mediaPlayerService = null;
        MediaPlayerService.unRegisterObserver(this);
    }
    
    
    private void firstTimeSetup(){
		Intent intent;
		PendingIntent pending;
		
		// confMan may be unset on a fresh start; AppContext is set first, then the configuration
		// is loaded from the application context.
		if(confMan == null){
			AppContext.set(getApplicationContext());
			confMan = ConfigurationManager.getConfig(getApplicationContext());
		}
		
		// The configuration decides the layout: without a music section there are no player
		// controls and no observer registration.
		noMusic = !confMan.hasSection(AppSections.MUSIC);
		
		if(noMusic){
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);	//feed only layout
			
			// The feed-only layout shows the app name in the artist field.
			remoteViews.setTextViewText(R.id.artist_name, getString(R.string.app_name));
		} else {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);	//normal layout
			// Only the music layout listens for player state, and updateMediaStreamer fills the
			// static player reference right after registering.
			MediaPlayerService.registerObserver(this);	
			this.updateMediaStreamer();
			
			intent = new Intent(context, Main.class);
			// Tapping the logo opens Main.
			pending = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setImageViewResource(R.id.logo, R.drawable.icon);
			remoteViews.setOnClickPendingIntent(R.id.logo, pending); 
			
			// Until the player reports a state, the track area reads loading and the spinner
			// shows; false defers the push to the end of setup.
			this.makeControlsForLoadingState(false);	
	    
			//Play button action
			intent = new Intent();
			intent.setAction(ACTION_PLAY);
			// The button PendingIntents use request code 0. Only the distinct action keeps them
			// from resolving to the same PendingIntent, so each new button needs its own action
			// string.
			pending = PendingIntent.getService(this, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.play_button, pending);
			// Play and pause share one intent; playButton decides from isPlaying which one was
			// meant.
			remoteViews.setOnClickPendingIntent(R.id.pause_button, pending);

			//Prev button action
			intent = new Intent();
			intent.setAction(ACTION_PREV);
			pending = PendingIntent.getService(this, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.prev_button, pending);

			//Next button action
			intent = new Intent();
			intent.setAction(ACTION_NEXT);
			pending = PendingIntent.getService(this, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.next_button, pending);
			//end button actions
		}
		
		//official activity button action
		intent = new Intent();
		intent.setAction(ACTION_OFFICIALACTIVITY);
		pending = PendingIntent.getService(this, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.official_activity_button, pending);
		SpannableString content = new SpannableString(getString(R.string.official) + " " + getString(R.string.recent_activity));
	    // NORMAL style here; userActivityButton or officialActivityButton later sets the selected
	    // tab to BOLD.
	    content.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, content.length(), 0);
		remoteViews.setTextViewText(R.id.official_activity_button, content);
		
		//user activity button
		intent = new Intent();
		intent.setAction(ACTION_USERACTIVITY);
		pending = PendingIntent.getService(this, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.user_activity_button, pending);
		content = new SpannableString(getString(R.string.user) + " " + getString(R.string.recent_activity));
	    content.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, content.length(), 0);
		remoteViews.setTextViewText(R.id.user_activity_button, content);
		
		//refresh button
		intent = new Intent();
		intent.setAction(ACTION_REFRESH);
		pending = PendingIntent.getService(this, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.refresh_button, pending);

		// The user tab starts selected, matching officialActivitySelected's default; this also
		// shows a loading row and posts loadUserActivity.
		userActivityButton();
		
		// Starts the fetch and then pushes the finished setup; the feed rows arrive later through
		// onDataReady.
		this.getRecentActivity();
		this.updateAppWidget();
	}	
    
    
    /**
	 * Gets the recent activity feed.
	 */
	private void getRecentActivity(){
		// The URL is read only once per process and kept in the static field.
		if(feedUrl == null){
			if(confMan == null){
				AppContext.set(getApplicationContext());
				confMan = ConfigurationManager.getConfig(getApplicationContext());
			}
			feedUrl = confMan.getRecentActivityUrl();
		}

		// The result returns to this listener through onDataReady or onDataError, and both rebuild
		// the rows.
		DataAccess.getInstance().getData(feedUrl, true, AppSections.RECENT_ACTIVITY, this, 60000L);
	}
	
	
	/**
	 * Replaces the feed rows with up to eight rows from the held model for the selected tab; with
	 * no model the wrapper is left empty.
	 */
	private void buildRecentActivityContent(boolean refreshView){
		// Each build counts as one finished load for servicesLoading.
		this.stopLoading();//just loaded something

		// Covers a call before firstTimeSetup, picking the layout that matches noMusic.
		if(remoteViews == null){
			if(noMusic)
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
			else
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
		}
		
		//clear activity feed before populating
		remoteViews.removeAllViews(R.id.activity_wrapper);
		
		ArrayList<HashMap<String, Object>> recentActivityItems;
		HashMap<String, Object> creator;
		HashMap<String, Object> associatedContent;
		RemoteViews rowViews;
		String 
			detailText,
			title,
			nickName = "";
		
		if(activityDataModel != null){
			if(officialActivitySelected)
				recentActivityItems = activityDataModel.getRecentActivity("official");
			else
			    recentActivityItems = activityDataModel.getRecentActivity("users");
			// counter starts at 1 and rises after each row; it gives each linked row its own
			// PendingIntent request code, 1 to 8, and ends the loop when it reaches 9.
			int counter = 1;
			
			for(HashMap<String, Object> model : recentActivityItems){
				associatedContent = (HashMap<String, Object>) model.get("associatedContent");
				rowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);
				
				// With associatedContent, a comment uses its message, else the summary; any other
				// type uses detailText, then titleText, then summary. Without associatedContent
				// the summary is used. E.g. a non-comment entry with empty detailText and
				// titleText Hello shows Hello.
				if(associatedContent != null) {
					detailText = (String) model.get("type");
					
					title = (String) model.get("titleText");	//used only when detailText is empty
					
					// Rows with associatedContent are expected to carry a non-null type, since it
					// is compared directly.
					if(detailText.equals("comment")){
						detailText = (String) associatedContent.get("message");
							
						if(Utils.isEmpty(detailText))
							detailText = (String) model.get("summary");
	
					} else {
						detailText = (String) associatedContent.get("detailText");
							
						if(Utils.isEmpty(detailText))
							detailText = title;
						
						if(Utils.isEmpty(detailText))
							detailText = (String) model.get("summary");
					}
				} else {
					detailText = (String) model.get("summary");
				}
				
				rowViews.setTextViewText(R.id.activity_content, detailText);
				rowViews.setTextColor(R.id.activity_content, Color.WHITE);
				
				//User/item nickName
				creator = (HashMap<String, Object>) model.get("creator");
				nickName = "";	//a row without a creator shows no name, not the previous row's
				if(creator != null)
					nickName = (String) creator.get("name");
				
				// Only a non-empty name is set and made visible; otherwise the nickname view stays
				// as the row layout defines it.
				if (!Utils.isEmpty(nickName)) {
					rowViews.setTextViewText(R.id.nickname, nickName);
					rowViews.setTextColor(R.id.nickname, Color.WHITE);
					rowViews.setViewVisibility(R.id.nickname, View.VISIBLE);
				}
				
				//Activity icon
				final String imageUrl = (String) model.get("@1x");
				
				// The icon is loaded from the @1x URL through ImageAccess and handed to the
				// ImageView by method name; rows without that URL keep the layout's icon.
				if(!Utils.isEmpty(imageUrl)){
					Bitmap image = ImageAccess.getInstance().getImage(imageUrl, context);
					rowViews.setBitmap(R.id.activity_icon, "setImageBitmap", image);	
				}
				
				Intent intent;
				PendingIntent pending;
								
				// Linked rows open the activity launchActivity resolves, and their distinct
				// request code keeps their PendingIntents separate; unlinked rows all share code 0
				// and one RecentActivity intent.
				if(associatedContent != null){
					String link = (String) associatedContent.get("link");
					
					//creates intent for linked section
					intent = this.launchActivity(link);
					pending = PendingIntent.getActivity(context, counter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					//set intent on items in the row 
					rowViews.setOnClickPendingIntent(R.id.activity_content, pending);
					rowViews.setOnClickPendingIntent(R.id.activity_icon, pending);
					
				} else {	//load recent activity
					intent = new Intent(context, RecentActivity.class);
					pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					rowViews.setOnClickPendingIntent(R.id.activity_content, pending); 
					rowViews.setOnClickPendingIntent(R.id.activity_icon, pending); 
				}
				
				
				remoteViews.addView(R.id.activity_wrapper, rowViews);
				counter++;
				//show at most 8 items
				if(counter == 9){
					break;
				}
			}
		}
		
		if(refreshView)
			this.updateAppWidget();
	} 

	
	/**
	 * Pushes the whole tree to every instance of the widget component; failures are only logged,
	 * so the widget keeps what it last showed.
	 */
	private void updateAppWidget(){
        try{
			AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
        } catch(Exception e){
        	Logger.loge(TAG, e.toString());
        }
	}

	
	/**
	 * Shows a single row with the loading text in place of the feed; the caller decides whether to
	 * push now.
	 */
	private void loadingRecentActivity(boolean refreshView){
		remoteViews.removeAllViews(R.id.activity_wrapper);
		RemoteViews rowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);
		rowViews.setTextViewText(R.id.activity_content, getString(R.string.loading));
		remoteViews.addView(R.id.activity_wrapper, rowViews);
		if(refreshView)
			this.updateAppWidget();
	}
	
	
	@Override
	public void onDataReady(Object data) {
		// A null result clears the held model, so the build below shows no rows.
		activityDataModel = (RecentActivityModel)data;
		
		// Only a non-null model is written to the recent_activity file.
		if(activityDataModel != null)
			FileSystemAccessor.getInstance().putObjectToFile(context, "recent_activity", activityDataModel);
		
		// After every feed load the selection and the tab styling go back to users, whatever tab
		// was showing before.
		if(officialActivitySelected){
			officialActivitySelected = false;
			userActivityButton();
		}
		
		// With the music layout and an idle player, the controls take the paused look and the
		// track info is filled; handleStateChanged skips this if PAUSED was already the current
		// state.
		if(!noMusic)
			if(this.updateMediaStreamer())
				if(!mediaPlayerService.isPlaying()){
					this.handleStateChanged(MediaPlayerStates.PAUSED);
					this.handleProgressChanged(mediaPlayerService.getProgress(), mediaPlayerService.getElapsedTime());
				}
		buildRecentActivityContent(true);
	}

	
	@Override
	public void onDataError(Exception e, String cmdId) {
		Logger.loge(TAG, e.toString());		
		buildRecentActivityContent(true);	//the held feed replaces the loading row
	}

	
	@Override
	public void onDataError(Exception e) {
		Logger.loge(TAG, e.toString());		
		buildRecentActivityContent(true);	//the held feed replaces the loading row
	}

	
	private void playButton(){
		// Ignored without a player or in airplane mode; otherwise toggles by the player's current
		// isPlaying.
		if(this.updateMediaStreamer()){
			if(!mediaPlayerService.getAirplaneMode()){
				if(mediaPlayerService.isPlaying()){
					this.pause();
				} else {
					this.play();
				}
			}
		}
	}	

	
	private void prevButton(){
		if(this.updateMediaStreamer()){
			if(!mediaPlayerService.getAirplaneMode()){
				// The track area shows loading and the spinner is pushed before the player is
				// asked for the previous item.
				this.makeControlsForLoadingState(true);
				mediaPlayerService.playPrevItem();
			}
		}
	}
	
	
	private void nextButton(){
		if(this.updateMediaStreamer()){
			if(!mediaPlayerService.getAirplaneMode()){
				// Same sequence as prevButton, for the next item.
				this.makeControlsForLoadingState(true);
				mediaPlayerService.playNextItem();
			}
		}
	}

	
	/**
	 * Order matters: makeControlsForPausedState hides the spinner, so makeLoadingControls must
	 * come after it to show the spinner again and push; the pause itself is queued on handler.
	 */
	private void pause(){
		this.makeControlsForPausedState(false);
		this.makeLoadingControls(true);
		handler.postDelayed(pauseMediaRunnable, 0);
	}
	
	
	/**
	 * Same order as pause(): the pause button shows with the spinner, then the start or resume is
	 * queued.
	 */
	private void play(){
		this.makeControlsForPlayingState(false);
		this.makeLoadingControls(true);
		handler.postDelayed(playMediaRunnable, 0);
	}
	
	
	/**
	 * With clearTrackInfo true the three text fields are emptied; otherwise they are filled from
	 * the player's current item.
	 */
	private void updateTrackInfo(boolean clearTrackInfo, boolean refreshView){
		DataRow itemData;

		try{
			if(clearTrackInfo){
				remoteViews.setTextViewText(R.id.artist_name, "");
				remoteViews.setTextViewText(R.id.track_title, "");
				remoteViews.setTextViewText(R.id.album_name, "");
				if(refreshView)
					AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
			} else if(this.updateMediaStreamer()){
				itemData = mediaPlayerService.getCurrentPlayingItem();
				remoteViews.setTextViewText(R.id.artist_name, itemData.getValue("artist"));
				remoteViews.setTextViewText(R.id.track_title, itemData.getValue("title"));
				remoteViews.setTextViewText(R.id.album_name, itemData.getValue("album"));
				if(refreshView)
					this.updateAppWidget();
			}
		} catch(Exception e){
			 Logger.loge(TAG, e.toString());
		}
	}

	
	@Override
	public void handleProgressChanged(int position, String timeStr) {
		// Progress that arrives while playing moves the widget to PLAYING when that state was not
		// yet recorded; with a stopped player it does nothing.
		if(mediaPlayerService.isPlaying()){
	    	if(currState != MediaPlayerStates.PLAYING){
	    		this.handleStateChanged(MediaPlayerStates.PLAYING);
	    	}
	    }
	}


	@Override
	public void handleStateChanged() {
	}

	
	@Override
	public void handleStateChanged(MediaPlayerStates newState) {

		Logger.logd(TAG, "handleStateChanged: "+newState);
		// Repeated reports of the same state are ignored, so each state's control changes run once
		// per change.
		if(currState != newState){
			currState = newState;
			
			switch(newState){
	        case LOADING:
	            break;
	        case IDLE:
	        	// IDLE fills the track fields without pushing and lets makeControlsForPausedState
	        	// push both together.
	        	updateTrackInfo(false, false);
	        	this.makeControlsForPausedState(true);
	        	break;
	        case PLAYING:
	        	// Controls change without a push; updateTrackInfo then pushes them with the track
	        	// fields.
	        	this.makeControlsForPlayingState(false);
	        	updateTrackInfo(false, true);
	            break;
	        case PAUSED:
	        	this.makeControlsForPausedState(false);
	        	updateTrackInfo(false, true);
	            break;
	        case COMPLETED:
	        	// COMPLETED only lowers servicesLoading and refreshes track info; the play and
	        	// pause buttons keep their current look.
	        	this.stopLoading();
	        	updateTrackInfo(false, true);
	        	break;
	        case DESTROYED:
	            break;
	        default:
	        	// Any state not listed shows the pause button and pushes.
	        	this.makeControlsForPlayingState(true);
	        }
		}
	}	
	
	
	/**
	 * Bolds and whitens the official tab, gives the user tab the other color, shows and pushes the
	 * loading row, then queues loadOfficialActivity, which builds rows from the held model without
	 * a new fetch.
	 */
	private void officialActivityButton(){
		SpannableString officialContent = new SpannableString(getString(R.string.official) + " " + getString(R.string.recent_activity));
	    officialContent.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, officialContent.length(), 0);
		SpannableString userContent = new SpannableString(getString(R.string.user) + " " + getString(R.string.recent_activity));
	    userContent.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, userContent.length(), 0);
	    remoteViews.setTextViewText(R.id.user_activity_button, userContent);
	    remoteViews.setTextViewText(R.id.official_activity_button, officialContent);
	    
		remoteViews.setInt(R.id.official_activity_button, "setTextColor", Color.WHITE);
		remoteViews.setInt(R.id.user_activity_button, "setTextColor", 0xbdbdbdbd);
		loadingRecentActivity(false);
		this.updateAppWidget();
		
		handler.postDelayed(loadOfficialActivity, 0);
	}
	
	
	/**
	 * Mirror of officialActivityButton with the user tab selected and loadUserActivity queued.
	 */
	private void userActivityButton(){
		SpannableString officialContent = new SpannableString(getString(R.string.official) + " " + getString(R.string.recent_activity));
	    officialContent.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, officialContent.length(), 0);
	    SpannableString userContent = new SpannableString(getString(R.string.user) + " " + getString(R.string.recent_activity));
	    userContent.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, userContent.length(), 0);
	    remoteViews.setTextViewText(R.id.user_activity_button, userContent);
	    remoteViews.setTextViewText(R.id.official_activity_button, officialContent);
	    
	    remoteViews.setInt(R.id.official_activity_button, "setTextColor", 0xbdbdbdbd);
		remoteViews.setInt(R.id.user_activity_button, "setTextColor", Color.WHITE);
		loadingRecentActivity(false);
		this.updateAppWidget();
		
		handler.postDelayed(loadUserActivity, 0);
	}
	
	
	//make controls GUI
	private void makeLoadingControls(boolean refreshView){
		Logger.logd(TAG, "makeLoadingControls()");
		// Only the spinner container is shown; the play and pause buttons are left as they are.
		remoteViews.setViewVisibility(R.id.progress_container, View.VISIBLE);
		
		if(refreshView)
			this.updateAppWidget();
	}
	
	
	private void makeControlsForPlayingState(boolean refreshView) {
		Logger.logd(TAG, "makeControlsForPlayingState()");
		// Reaching a playing or paused look counts as one finished load for servicesLoading.
		this.stopLoading();
		remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
		remoteViews.setViewVisibility(R.id.play_button, View.GONE);
		remoteViews.setViewVisibility(R.id.pause_button, View.VISIBLE);
		
		if(refreshView)
			this.updateAppWidget();
	}
	
	
	private void makeControlsForPausedState(boolean refreshView){
		Logger.logd(TAG, "makeControlsForPausedState()");
		this.stopLoading();
		remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
		remoteViews.setViewVisibility(R.id.play_button, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.pause_button, View.GONE);
		
		if(refreshView)
			this.updateAppWidget();
	}
	
	
	private void makeControlsForLoadingState(boolean refreshView){
		// Used before a track change: clears artist and album, puts the loading text in the title
		// and shows the spinner, leaving play and pause as they were.
		Logger.logd(TAG, "makeControlsForLoadingState()");
		remoteViews.setTextViewText(R.id.artist_name, "");
		remoteViews.setTextViewText(R.id.album_name, "");
		remoteViews.setTextViewText(R.id.track_title, getString(R.string.loading));
		this.makeLoadingControls(false);
		
		if(refreshView)
			this.updateAppWidget();
	}
	
	
	@Override
	public void handleProgressChanged() {
	}
	
	
	@Override
	public void handleProgressChanged(int progress) {
	}


	@Override
	public void handleAirplaneModeChanged(boolean isAirplaneMode) {
		// Whichever way the airplane flag changes, a widget in the PLAYING state is switched to
		// the paused look and the pause is queued.
		if(updateMediaStreamer())
			if(currState == MediaPlayerStates.PLAYING)
				pause();
	}

	
	/**
	 * Maps a feed link to the Intent a row opens; anything it cannot resolve, including any
	 * exception, leaves the default RecentActivity intent.
	 */
	private Intent launchActivity(String link){
        Class<?> activityClass;
		Intent intent;
		String
			contentId = null,
			activity = null;
		
		Hashtable<String, String> controllersToSections = confMan.getControllerToSectionMap();
		
		intent = new Intent(context, RecentActivity.class);
		
		try {
	        // Only links with the app scheme are resolved; substring(7) drops that seven-character
	        // prefix, and spaces are removed before splitting at the question mark into controller
	        // and parameters.
	        if(link.contains("moro://")){
	        	String[] linkParts = StringHelper.explode(StringHelper.removeSpaces(link.substring(7)), "\\?");//controller + parameters
	        	
	        	String controller = linkParts[0];
	        	
	        	//check if section is detail controller, if not, then is a list controller.
	        	if(ConfigurationManager.detailControllersToActivities.containsKey(controller)){
	        		// For a detail controller the value of the first key=value pair becomes
	        		// contentId; e.g. parameters id=42 give contentId 42.
	        		activity = ConfigurationManager.detailControllersToActivities.get(controller);	
	        		
	        		if(linkParts.length > 1){
		        		if(Utils.isEmpty(linkParts[1]) == false){
		        			String[] keyvalue = StringHelper.explode(linkParts[1], "=");
		        			if(keyvalue.length > 1)
		        				contentId = keyvalue[1];
		        		}
	        		}
	        	} else {
	        		// A list controller is looked up in the configuration's controller-to-section
	        		// map, and a section name containing CATEGORIES is reduced to CATEGORIES; a
	        		// controller absent from the map ends in the outer catch with the default
	        		// intent.
	        		activity = controllersToSections.get(controller);
	        		if(activity.contains(AppSections.CATEGORIES))
	        			activity = AppSections.CATEGORIES;
	        		
	        	}
	        	
	        	if(Utils.isEmpty(activity) == false){
	        		try {
			        	// The activity name is appended to the package name with a dot to form the
			        	// class name; if that class does not load, the default intent is kept.
			        	activityClass = Class.forName(StringHelper.build(context.getPackageName(), ".", activity));
			    		intent = new Intent(context, activityClass);
			    		// NEW_TASK is set only on resolved intents; contentId, when present, is
			    		// passed under the guid extra key.
			    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	if(Utils.isEmpty(contentId) == false)
			        		intent.putExtra(IntentExtras.get("guid"), contentId);
	        		} catch(Exception e){
	        			Logger.loge(TAG, "Error starting activity " + e.toString() + " " + e.toString());
	        		}
	        	}
	        } 
        } catch(Exception e){
        	Logger.loge(TAG, "Error starting activity " + e.toString());
        }
        
		return intent;
	}
	
}
