/*
 * Robolectric tests that run AppActivity against a StubServer on port 80. The server serves
 * splash.json from a temporary folder as the ad and answers /logging/ad.php with a page naming the
 * event. Each test writes or removes that ad file and builds the activity with start(). It then
 * polls with await, which moves the main looper forward and sleeps so the app's worker threads and
 * Timer can run. The shadow MediaPlayer keeps a handle on the player it creates and gives AUDIO a
 * fixed duration, so audio tests can check both playback and its end.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.velmetec.apptronic.ui.LogView;
import com.velmetec.apptronic.ui.SplashAd;
import com.velmetec.apptronic.util.DBUtil;
import com.widespace.widget.AdManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private static final String AUDIO = "http://localhost/jingle.mp3";
	/**
	 * Single-quoted JSON, which org.json accepts. Its updateFrequency of 30 becomes the splash's
	 * show time, as theSplashClosesOnTheBackKeyAndFromTheAdsScript asserts.
	 */
	private static final String AD = "{'updateFrequency':30,'html':'<p/>','contentObject':{'audio':{'jingle':{'src':'" + AUDIO + "'}}}}";

	@Rule
	public TemporaryFolder ads = new TemporaryFolder();
	private HttpServer server;
	private ShadowMediaPlayer player;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(80, ads.getRoot());
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		// Gives AUDIO 3000 ms of media with no preparation delay, so playback ends after three
		// seconds of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@After
	public void stopServer() {
		// Stops at once, freeing port 80 for the next test's server.
		server.stop(0);
	}

	// Starts the app as setup() does, the ad's page loads finishing as the WebView engine's would.
	private AppActivity start(String ad) throws Exception {
		File file = new File(ads.getRoot(), "splash.json");
		// Removing the file first makes a null ad mean no file, which the server answers with 204.
		file.delete();
		if (ad != null) {
			Files.writeString(file.toPath(), ad);
		}
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
		// Fired after create and before start, while the listener set on the splash web view in
		// onCreate is already in place.
		shadowOf(adView(controller.get())).performSuccessfulPageLoadClientCallbacks();
		return controller.start().postCreate(null).resume().visible().get();
	}

	private static WebView adView(AppActivity app) {
		return (WebView) app.splashAd.getChildAt(0);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Gives up after 200 rounds, about 20 s of looper time. Each round runs main-looper work
		// due within 100 ms, then sleeps so other threads get a turn.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	private static String logPage(AppActivity app) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(app.logView).getLastLoadDataWithBaseURL();
		// Gives "" when the LogView has loaded nothing by loadDataWithBaseURL, so contains checks
		// fail instead of throwing.
		return page == null ? "" : page.data;
	}

	private static long events(AppActivity app) {
		try (SQLiteDatabase database = new DBUtil(app).getDb()) {
			return DatabaseUtils.queryNumEntries(database, "adevents");
		}
	}

	private static boolean splashShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}

	private static boolean closed(AppActivity app) {
		// Closed needs both a GONE layout and no dialog showing; either one alone is not enough.
		return app.splashAd.getVisibility() == View.GONE && !splashShowing();
	}

	@Test
	public void startShowsTheSplashAdSendsItsImpressionAndClosesAfterItsShowTime() throws Exception {
		AppActivity app = start("{'adId':'a1','showTime':5,'updateFrequency':1,'html':'<p>*DEVICEID* *SCREENWIDTH*x*SCREENHEIGHT* *REGISTRATIONID*|*STOREID* /*SDK Close*/</p>','contentObject':{'audio':{'autoPlay':{'src':'" + AUDIO + "'}}}}");
		// Waits until the impression was logged and the event queue has been emptied again.
		await(() -> splashShowing() && logPage(app).contains("impression") && events(app) == 0);
		String uid = AdManager.getInstance(app).getDic().getUuid();
		assertEquals(app.logView, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("<p>" + uid + " 320x470 |com.velmetec.apptronic ad.close();</p>", shadowOf(adView(app)).getLastLoadDataWithBaseURL().data);
		assertTrue(logPage(app).contains("uid=" + uid + "&adid=a1"));
		assertEquals(DataSource.toDataSource(AUDIO), player.getDataSource());
		// The show time is 1, taken from updateFrequency, not from the ad's showTime of 5.
		assertEquals(1, app.splashAd.getShowTime());
		await(() -> closed(app));
	}

	@Test
	public void noAdAnAdWithoutHtmlAndABrokenAudioEntryLogNoadAndCloseTheSplash() throws Exception {
		// Three no-ad cases: no file (a 204 answer), an ad without html, and an audio entry whose
		// src is not a URL.
		for (String ad : new String[] {null, "{'updateFrequency':30}", AD.replace(AUDIO, "no url")}) {
			AppActivity app = start(ad);
			await(() -> closed(app) && logPage(app).contains("Logged noad") && events(app) == 0);
			// No dialog was ever created in these cases.
			assertNull(ShadowDialog.getLatestDialog());
		}
		String[] query = {null};
		// HttpServer routes to the longest matching context, so /splash now answers here instead
		// of through the "/" handler.
		server.createContext("/splash", exchange -> {
			query[0] = exchange.getRequestURI().getQuery();
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		AppActivity app = start(null);
		await(() -> closed(app) && events(app) == 0);
		// The exact query the splash sends with its ad request.
		assertEquals("capabilities=0,1,2,8,9,10,11,15,16&capabilitiesRequired={8},{9}", query[0]);
	}

	@Test
	public void aLogCallThatIsNotOkThrowsAndItsEventStaysForTheNextTrigger() throws Exception {
		AppActivity app = start(null);
		// Waits for the start-up noad log, so the queue is empty before rows are added by hand.
		await(() -> logPage(app).contains("noad") && events(app) == 0);
		// A 404 answer makes loadSynchronousUrl throw LogCallException.
		assertThrows(LogView.LogCallException.class, () -> app.logView.loadSynchronousUrl("http://localhost/missing"));
		try (SQLiteDatabase database = new DBUtil(app).getDb()) {
			// One URL that will 404 and one that logs event=retry.
			for (String url : new String[] {"http://localhost/missing?uid=[uid]", app.getServer() + "/logging/ad.php?event=retry"}) {
				ContentValues row = new ContentValues();
				row.put("EVENT_URL", url);
				database.insert("adevents", null, row);
			}
		}
		// Calls onPageFinished by hand, which Robolectric's WebView never does by itself.
		shadowOf(app.logView).getWebViewClient().onPageFinished(app.logView, "data:,");
		app.triggerLog();
		// The /missing row throws and stays; the retry row loads and is deleted, leaving exactly
		// 1.
		await(() -> logPage(app).contains("Logged retry") && events(app) == 1);
	}

	@Test
	public void theSplashClosesOnTheBackKeyAndFromTheAdsScript() throws Exception {
		AppActivity app = start(AD);
		await(() -> splashShowing());
		assertEquals(30, app.splashAd.getShowTime());
		// The back key goes to the splash dialog itself.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		await(() -> closed(app));
		AppActivity second = start(AD);
		await(() -> splashShowing());
		((SplashAd) shadowOf(adView(second)).getJavascriptInterface("ad")).close();
		await(() -> closed(second));
	}

	@Test
	public void theAdsScriptPlaysAudioAndClosingWaitsUntilItEnds() throws Exception {
		AppActivity app = start(AD);
		await(() -> splashShowing());
		((SplashAd) shadowOf(adView(app)).getJavascriptInterface("ad")).playAudio("jingle");
		// Runs the main-looper tasks so the playback started by playAudio takes effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isReallyPlaying());
		assertEquals(DataSource.toDataSource(AUDIO), player.getDataSource());
		app.closeSplash();
		// Ten rounds give about 1000 ms of looper time, well short of the 3000 ms jingle.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// The splash is still up while the audio plays, so closeSplash has not closed it yet.
		assertTrue(splashShowing() && app.splashAd.getVisibility() == View.VISIBLE);
		// It closes once the jingle has ended.
		await(() -> closed(app));
	}

	@Test
	public void logViewPagesShowAlertsFollowLinksUncachedAndBlankOnErrors() throws Exception {
		AppActivity app = start(null);
		await(() -> logPage(app).contains("noad"));
		LogView view = app.logView;
		boolean[] confirmed = {false};
		// The JsResult's listener sets the flag once the alert is confirmed.
		shadowOf(view).getWebChromeClient().onJsAlert(view, "", "Hello", new JsResult(result -> confirmed[0] = true));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("javaScript dialog", shadowOf(alert).getTitle().toString());
		assertEquals("Hello", shadowOf(alert).getMessage().toString());
		// The positive button confirms the JsResult.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirmed[0]);

		// True means the LogView loads the link itself, adding the Cache-Control header checked
		// below.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/page"));
		assertEquals("http://localhost/page", shadowOf(view).getLastLoadedUrl());
		assertEquals("no-cache,no-transform", shadowOf(view).getLastAdditionalHttpHeaders().get("Cache-Control"));

		// An error code of -2 blanks the view through loadData with an empty string.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "failed", "http://localhost/page");
		assertEquals("", shadowOf(view).getLastLoadData().data);
		long begin = System.currentTimeMillis();
		view.loadSynchronousUrl(app.getServer() + "/logging/ad.php?event=again");
		// The synchronous load must return within 30 s, and its page must then be the LogView's
		// latest.
		assertTrue(System.currentTimeMillis() - begin < 30000);
		assertTrue(logPage(app).contains("Logged again"));
	}
}
