/*
 * Drives the widget end to end through WidgetHost. A local HTTP server hands out a recent activity
 * feed, a three-track playlist and an icon. Each test places the widget, taps its views, and
 * checks what the last update shows and which screen or service a tap reaches. Tests that need an
 * in-between state use press and look without settle, then settle to let downloads and posted
 * results finish. Request counts per path show whether a held copy was used instead of the server.
 */
package com.zalralor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.app_634.Categories;
import com.zalralor.app_634.Main;
import com.zalralor.app_634.R;
import com.zalralor.app_634.RecentActivity;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.streaming.MediaPlayerService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.ShadowWidgetManager.class)
public class MoroWidgetUpdateServiceTest {
	/**
	 * Single quotes are turned into double quotes so the JSON reads plainly. The nine users items
	 * differ in which of message, detailText, titleText, summary, creator, icon and link each
	 * carries, so each row rule has its own case.
	 */
	static final String FEED = ("{'users': ["
		+ "{'type':'comment','summary':'s1','creator':{'name':'Ana'},'@1x':'http://localhost:8634/icon.png',"
		+ "'associatedContent':{'message':'m1','link':'moro://track?guid=42'}},"
		+ "{'type':'comment','summary':'s2','associatedContent':{'link':'moro://genres'}},"
		+ "{'type':'post','titleText':'t3','summary':'s3','associatedContent':{'detailText':'d3','link':'moro://track?guid=43'}},"
		+ "{'type':'post','titleText':'t4','summary':'s4','associatedContent':{'link':'moro://videos'}},"
		+ "{'type':'post','summary':'s5','associatedContent':{'link':'http://x'}},"
		+ "{'summary':'s6'},{'type':'like','summary':'s7','associatedContent':{'link':'moro://unknown'}},"
		+ "{'summary':'s8'},{'summary':'s9'}],"
		+ "'official': [{'type':'news','summary':'o1'},{'summary':'o2'}]}").replace('\'', '"');
	/**
	 * Three tracks whose url values are plain names. The shadowed player accepts any source and
	 * plays it for three minutes.
	 */
	static final String MUSIC = ("{'items': [{'artist':'A1','title':'T1','album':'L1','url':'1'},"
		+ "{'artist':'A2','title':'T2','album':'L2','url':'2'},{'artist':'A3','title':'T3','album':'L3','url':'3'}]}").replace('\'', '"');

	final WidgetHost host = new WidgetHost();
	/**
	 * Response bodies by path. A test can swap one to change what the next fetch returns.
	 */
	final HashMap<String, byte[]> served = new HashMap<String, byte[]>();
	/**
	 * Requests per path, counted before the body is looked up, so requests that get a 404 are
	 * counted too.
	 */
	final HashMap<String, Integer> hits = new HashMap<String, Integer>();
	HttpServer server;

	@Before
	public void serveFeed() throws Exception {
		served.put("/recent_activity.json", FEED.getBytes("UTF-8"));
		served.put("/music.json", MUSIC.getBytes("UTF-8"));
		served.put("/icon.png", Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
		// Bound to the port named by the FEED icon URL and the test settings. A test that stops
		// the server early makes later fetches fail to connect.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8634), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] body = served.get(path);
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if(body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop(){
		// Destroys the services the host started, so their receivers and pending ticks end with
		// the test. Stopping the server then frees the port for the next test.
		host.stop();
		server.stop(0);
	}

	/**
	 * Text of each activity_content view, top to bottom.
	 */
	List<String> rows(){
		List<String> texts = new ArrayList<String>();
		for(View row : host.views("activity_content"))
			texts.add(((TextView) row).getText().toString());
		return texts;
	}

	MediaPlayerService player(){
		return MediaPlayerService.getInstance();
	}

	/**
	 * Joins the three track fields with spaces, for example "A1 T1 L1" for the first item.
	 */
	String track(){
		return host.text("artist_name") + " " + host.text("track_title") + " " + host.text("album_name");
	}

	@Test
	public void logoOpensMain() throws Exception {
		host.place();
		host.tap("logo");
		// The logo's intent is expected to open Main.
		assertEquals(Main.class.getName(), host.opened.getComponent().getClassName());
	}

	@Test
	public void placingListsTheUsersTab() throws Exception {
		host.place();
		for(String id : new String[] {"logo", "prev_button", "play_button", "next_button", "refresh_button"})
			assertTrue(id, host.visible(id));
		assertEquals("Official Recent Activity", host.text("official_activity_button"));
		assertEquals("User Recent Activity", host.text("user_activity_button"));
		// s9 is not expected, so at most eight of the nine items are listed. The expected texts
		// give message over summary (m1), detailText over titleText (d3) and titleText over
		// summary (t4).
		assertEquals(List.of("m1", "s2", "d3", "t4", "s5", "s6", "s7", "s8"), rows());
		List<View> nicknames = host.views("nickname");
		assertEquals("Ana", ((TextView) nicknames.get(0)).getText().toString());
		// The second item has no creator, so its nickname view is expected to be hidden.
		assertEquals(View.GONE, nicknames.get(1).getVisibility());
		// Only the first item has an @1x icon URL, and it is served from the project's icon.png.
		assertTrue(((ImageView) host.views("activity_icon").get(0)).getDrawable() != null);
		assertNull(((ImageView) host.views("activity_icon").get(1)).getDrawable());
		assertTabs("user_activity_button", "official_activity_button");
		// Placing is also expected to write the feed to the app's private file recent_activity.
		assertTrue(host.app.getFileStreamPath("recent_activity").length() > 0);
	}

	void assertTabs(String selected, String other){
		TextView bold = (TextView) host.views(selected).get(0), normal = (TextView) host.views(other).get(0);
		// The selected tab is expected in opaque white with a bold span on its first character.
		// The other tab is expected in the given colour with a normal span.
		assertEquals(0xffffffff, bold.getCurrentTextColor());
		assertEquals(0xbdbdbdbd, normal.getCurrentTextColor());
		assertEquals(android.graphics.Typeface.BOLD, ((Spanned) bold.getText()).getSpans(0, 1, StyleSpan.class)[0].getStyle());
		assertEquals(android.graphics.Typeface.NORMAL, ((Spanned) normal.getText()).getSpans(0, 1, StyleSpan.class)[0].getStyle());
	}

	@Test
	public void officialTabShowsTheHeldFeed() throws Exception {
		host.place();
		// Fetches made while placing. Switching tabs must not add another.
		int fetches = hits.get("/recent_activity.json");
		host.press(host.views("official_activity_button").get(0));
		host.look();
		// Before settling, the list is expected to show only a loading row.
		assertEquals(List.of("Loading…"), rows());
		host.settle();
		assertEquals(List.of("o1", "o2"), rows());
		assertTabs("official_activity_button", "user_activity_button");
		// The official list comes from the feed already held, with no new request.
		assertEquals(fetches, (int) hits.get("/recent_activity.json"));
	}

	@Test
	public void userTabBringsTheUsersBack() throws Exception {
		host.place();
		host.tap("official_activity_button");
		host.tap("user_activity_button");
		// Switching back shows the users list again, starting with m1.
		assertEquals("m1", rows().get(0));
		assertTabs("user_activity_button", "official_activity_button");
	}

	@Test
	public void refreshUsesACopyUnderAMinuteOld() throws Exception {
		host.place();
		int fetches = hits.get("/recent_activity.json");
		// The server now has a different body, yet a refresh within a minute of placing must keep
		// the held copy.
		served.put("/recent_activity.json", "{\"users\": [{\"summary\": \"fresh\"}]}".getBytes("UTF-8"));
		host.tap("refresh_button");
		assertEquals(fetches, (int) hits.get("/recent_activity.json"));
		assertEquals("m1", rows().get(0));

		// Moves the main looper's clock past one minute, so the held copy is too old and the next
		// refresh fetches.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		host.press(host.views("refresh_button").get(0));
		host.look();
		// While the fetch is pending, the list is expected to show only a loading row.
		assertEquals(List.of("Loading…"), rows());
		host.settle();
		assertEquals(fetches + 1, (int) hits.get("/recent_activity.json"));
		// The new body replaces the old list entirely.
		assertEquals(List.of("fresh"), rows());
	}

	@Test
	public void rowsOpenTheirLinks() throws Exception {
		host.place();
		Class<?>[] screens = {Main.class, Categories.class, Main.class, RecentActivity.class, RecentActivity.class,
			RecentActivity.class, RecentActivity.class};
		// Rows one to seven: track links open Main, the genres link opens Categories, and the
		// videos link, a web link, no link or an unknown app link open RecentActivity.
		for(int row = 0; row < screens.length; row++){
			host.tap(host.views("activity_content").get(row));
			assertEquals("row " + (row + 1), screens[row].getName(), host.opened.getComponent().getClassName());
		}
		// The guid=42 from the first row's link is expected as its guid extra.
		host.tap("activity_content:1");
		assertEquals("42", host.opened.getStringExtra(IntentExtras.get("guid")));
	}

	@Test
	public void settingsWithoutMusicShowTheFeedOnly() throws Exception {
		// Replaces the loaded settings with ones that have only a RecentActivity section, before
		// the widget is placed.
		ReflectionHelpers.setStaticField(ConfigurationManager.class, "config", ReflectionHelpers.callConstructor(ConfigurationManager.class,
			ClassParameter.from(JSONObject.class, new JSONObject("{\"sections\": {\"RecentActivity\": \"http://localhost:8634/recent_activity.json\"}}"))));
		host.place();
		// Without Music, the artist field is expected to keep its default text and no player is
		// started.
		assertEquals("Moro", host.text("artist_name"));
		assertTrue(host.views("play_button").isEmpty());
		assertNull(player());
		assertEquals("m1", rows().get(0));
	}

	@Test
	public void aFeedThatCantBeHadIsLogged() throws Exception {
		// A body that isn't JSON makes the first load fail, which leaves no rows.
		served.put("/recent_activity.json", "<html>".getBytes("UTF-8"));
		host.place();
		assertTrue(rows().isEmpty());
		assertTrue(host.visible("refresh_button"));
		// With the server down and more than a minute passed, refresh must try again and fail to
		// connect.
		server.stop(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		host.tap("refresh_button");
		assertTrue(rows().isEmpty());
		// Exactly three error entries are expected under the update service's tag across both
		// failures.
		assertEquals(3, ShadowLog.getLogsForTag(MoroWidgetUpdateService.TAG).stream().filter(log -> log.type == android.util.Log.ERROR).count());
	}

	@Test
	public void controlsLoadUntilThePlaylistArrives() throws Exception {
		// Creates the widget without settling, so the services it asks for are started by hand
		// below.
		shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(MoroWidgetProvider.class, R.layout.morowidget_provider);
		java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
		// Occupies the single background thread for up to nine seconds. The playlist download
		// queues behind it, so the controls are seen before the playlist arrives.
		DataAccess.BACKGROUND.execute(() -> { try { held.await(9, java.util.concurrent.TimeUnit.SECONDS); } catch(InterruptedException e){} });
		host.startServices();
		host.look();
		assertEquals("Loading…", host.text("track_title"));
		// Frees the thread. Settling then lets the playlist load and the first track show.
		held.countDown();
		host.settle();
		assertEquals("A1 T1 L1", track());
		assertTrue(host.visible("play_button"));
		// Once the playlist is in, the first track shows with a play button and no progress bar.
		assertFalse(host.visible("progress_container"));
	}

	@Test
	public void playPausesAndResumes() throws Exception {
		host.place();
		// Pressed without settling, so the progress container is expected while the track
		// prepares.
		host.press(host.views("play_button").get(0));
		host.look();
		assertTrue(host.visible("progress_container"));
		host.settle();
		assertTrue(player().isPlaying());
		// When playing, only the pause control is expected, and the progress container is gone.
		assertTrue(host.visible("pause_button") && !host.visible("play_button") && !host.visible("progress_container"));
		assertEquals("T1", host.text("track_title"));

		// Ten seconds of playback on the looper clock. After pause and play, the elapsed time is
		// expected as 0:10.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		host.tap("pause_button");
		assertFalse(player().isPlaying());
		assertTrue(host.visible("play_button"));
		host.tap("play_button");
		assertTrue(player().isPlaying());
		assertEquals("0:10", player().getElapsedTime());
	}

	@Test
	public void nextAndPrevWrap() throws Exception {
		host.place();
		// Next moves from track 1 to track 2. Two prevs from there go to 1 and then wrap to 3.
		host.press(host.views("next_button").get(0));
		host.look();
		assertEquals("Loading…", host.text("track_title"));
		host.settle();
		assertEquals("A2 T2 L2", track());
		assertTrue(player().isPlaying());
		host.tap("prev_button");
		host.tap("prev_button");
		assertEquals("T3", host.text("track_title"));
		assertTrue(host.visible("pause_button"));
	}

	@Test
	public void airplaneModePausesAndLocksTheControls() throws Exception {
		host.place();
		host.tap("play_button");
		// Turns airplane mode on and sends its broadcast, which the service's receiver passes to
		// its observers.
		Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		host.app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		host.settle();
		assertFalse(player().isPlaying());
		assertTrue(host.visible("play_button"));
		// With airplane mode on, play and next are expected to do nothing, so the first track
		// stays.
		host.tap("play_button");
		host.tap("next_button");
		assertFalse(player().isPlaying());
		assertEquals("T1", host.text("track_title"));
	}

	@Test
	public void aTrackEndsAndADestroyedWidgetStopsListening() throws Exception {
		host.place();
		host.tap("play_button");
		// Three minutes match the shadowed duration, so the first track reaches completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		host.settle();
		assertFalse(player().isPlaying());
		assertEquals("T1", host.text("track_title"));
		// The update service is expected to log each state it hears, COMPLETED among them.
		assertTrue(ShadowLog.getLogsForTag(MoroWidgetUpdateService.TAG).stream().anyMatch(log -> log.msg.endsWith("COMPLETED")));

		// Removed from running so the @After stop doesn't destroy it a second time. The player
		// service keeps running.
		host.running.remove(MoroWidgetUpdateService.class.getName()).onDestroy();
		ShadowLog.clear();
		// A new track after the update service is gone is expected to leave nothing under its tag,
		// which shows it no longer listens.
		player().startStreaming();
		host.settle();
		assertTrue(player().isPlaying());
		assertTrue(ShadowLog.getLogsForTag(MoroWidgetUpdateService.TAG).isEmpty());
	}
}
