/*
 * Plays the launcher's and the system's part under Robolectric. It applies the widget's last
 * RemoteViews update to real views and records the PendingIntent a click would fire. It then
 * either keeps an activity intent as the opened screen or starts and delivers a service intent
 * itself. settle repeats three steps: start requested services, wait out the shared background
 * thread, then run the main looper, so chains of start, download and posted result can complete.
 * The test class uses it as a helper; its own run test prints each step and draws the widget to a
 * PNG.
 */
package com.zalralor.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zalralor.app_634.R;
import com.zalralor.cache.DataAccess;
import com.zalralor.helpers.ConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The start: plays the launcher's and the system's part under Robolectric. Places the widget, then
 * taps each view named in -Dtaps (an id name, or id:N for its N-th view, as activity_content:2),
 * printing what the widget shows after each step and drawing it to target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.ShadowWidgetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetHost {

	/** Hands the service's updates by provider on to the placed widgets, and keeps the last. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views){
			// Routes an update by provider to every placed widget of that provider, and keeps the
			// views for look.
			updateAppWidget(getAppWidgetIds(provider), views);
			shown = views;
		}
	}

	/**
	 * Static so the shadow can hand the update to whichever host is current. Each new host clears
	 * it.
	 */
	static RemoteViews shown;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Started services by class name, so later start intents for a class reach the same instance.
	 */
	final HashMap<String, Service> running = new HashMap<String, Service>();
	View view;			// the widget as shown, applied from the last update
	PendingIntent tapped;
	Intent opened;		// the screen the last tap opened

	public WidgetHost(){
		// A new start for the app's process-wide state
		ReflectionHelpers.setStaticField(DataAccess.class, "instance", null);
		ReflectionHelpers.setStaticField(ConfigurationManager.class, "config", null);
		shown = null;
		// The device's decoder: every track plays for three minutes
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
	}

	@Test
	public void run() throws Exception {
		place();
		show("placed");
		// An unset property gives one empty name, which the check skips.
		for(String name : System.getProperty("taps", "").split(","))
			if(!name.isEmpty()){
				tap(name);
				show("tapped " + name);
			}
	}

	void place() throws Exception {
		shadowOf(AppWidgetManager.getInstance(app)).createWidget(MoroWidgetProvider.class, R.layout.morowidget_provider);
		settle();
	}

	/** Starts the services asked for, then lets loads finish: background thread, then main looper. */
	void settle() throws Exception {
		// A round's results can start further services or queue further downloads, which the next
		// round picks up. Five rounds give such chains room to finish.
		for(int round = 0; round < 5; round++){
			startServices();
			// An empty task on the single-threaded executor completes only after every task queued
			// before it, so get() waits for all pending downloads.
			DataAccess.BACKGROUND.submit(() -> {}).get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		look();
	}

	void startServices() throws Exception {
		// Drains every start request the app has made since the last call.
		for(Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			deliver(started);
	}

	/** Applies the last update as the launcher shows it, keeping the PendingIntent of a tap. */
	void look(){
		// Needs at least one update already shown. The handler records the PendingIntent and
		// returns true, so the click counts as handled and nothing is sent.
		view = shown.apply(app, new FrameLayout(app), (tappedView, pending, response) -> {
			tapped = pending;
			return true;
		});
	}

	void deliver(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		// A running service gets another start command. Otherwise the service is built, created
		// and started once. Start id 1 is passed each time.
		if(running.containsKey(name))
			running.get(name).onStartCommand(intent, 0, 1);
		else
			running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1).get());
	}

	void stop(){
		for(Service service : running.values())
			service.onDestroy();
	}

	void tap(String name) throws Exception {
		String[] parts = name.split(":");
		// N in id:N counts from one, so activity_content:2 picks index 1.
		tap(views(parts[0]).get(parts.length > 1 ? Integer.parseInt(parts[1]) - 1 : 0));
	}

	void tap(View target) throws Exception {
		// A tap is press followed by settle. Tests call press alone to see the state before loads
		// finish.
		press(target);
		settle();
	}

	/** Taps like the launcher: an activity intent opens its screen, a service intent is resolved and started. */
	void press(View target) throws Exception {
		// Cleared so that a click which records nothing isn't mistaken for the previous tap.
		tapped = null;
		target.performClick();
		Intent intent = shadowOf(tapped).getSavedIntent();
		opened = null;
		if(shadowOf(tapped).isServiceIntent()){
			// The saved intent may not name a class, so it is resolved to a service through the
			// package manager and made explicit before delivery.
			ServiceInfo service = app.getPackageManager().resolveService(intent, 0).serviceInfo;
			deliver(new Intent(intent).setClassName(service.packageName, service.name));
		} else
			opened = intent;
	}

	/** The shown views with that id name, in order. */
	List<View> views(String idName){
		List<View> found = new ArrayList<View>();
		// An empty name becomes id 0, which collects every visible view.
		collect(view, idName.isEmpty() ? 0 : app.getResources().getIdentifier(idName, "id", app.getPackageName()), found);
		return found;
	}

	/** Id 0 collects every visible view. */
	private static void collect(View view, int id, List<View> found){
		// With id 0, hidden views and their children are skipped. With a real id, hidden views are
		// still collected, so visible can report them.
		if(id == 0 && view.getVisibility() != View.VISIBLE)
			return;
		if(id == 0 || view.getId() == id)
			found.add(view);
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), id, found);
	}

	String text(String idName){
		return ((TextView) views(idName).get(0)).getText().toString();
	}

	boolean visible(String idName){
		// Checks the first view with that id, even a hidden one, and throws when the layout has
		// none.
		return views(idName).get(0).getVisibility() == View.VISIBLE;
	}

	void show(String step) throws Exception {
		System.out.println("== " + step + (opened != null ? ", opens " + opened.getComponent().getClassName() + " " + opened.getExtras() : ""));
		// Lists only views that have ids, by resource entry name, with their text when they have
		// some.
		for(View shownView : views("")){
			if(shownView.getId() == View.NO_ID)
				continue;
			String line = "  " + app.getResources().getResourceEntryName(shownView.getId());
			if(shownView instanceof TextView)
				line += ": " + ((TextView) shownView).getText();
			System.out.println(line);
		}
		// Lays the widget out 320 dp wide with free height, so it can be drawn into a bitmap of
		// its measured size.
		view.measure(View.MeasureSpec.makeMeasureSpec((int) (320 * app.getResources().getDisplayMetrics().density), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap picture = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		try(FileOutputStream out = new FileOutputStream("target/widget.png")){
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
