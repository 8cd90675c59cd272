/*
 * Runs the app once under Robolectric against a StubServer that is already running. It creates
 * AppActivity, fires the splash web view's page-load callbacks by hand, then steps the main looper
 * 100 ms at a time for up to 300 rounds, about 30 s. It stops once the splash is hidden and no
 * dialog it has seen is still showing. Along the way it prints when the dialog first appears, and
 * at the end the ad HTML, the LogView's last page and whether the splash closed.
 */
package com.velmetec.apptronic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

// The start: Robolectric plays Android's part, the WebView engine's and the media device's, and no more.
// Run with the stand-in server up, as the README says.
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		// Gives every data source 2000 ms of media, so any audio the ad plays ends after two
		// seconds of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// As setup() does, with the ad's page loads finishing once it was created.
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
		AppActivity app = controller.get();
		WebView ad = (WebView) app.splashAd.getChildAt(0);
		shadowOf(ad).performSuccessfulPageLoadClientCallbacks();
		controller.start().postCreate(null).resume().visible();
		Dialog dialog = null;
		// && binds tighter than ||, so until a dialog has been seen only the splash's visibility
		// keeps the loop going.
		for (int i = 0; i < 300 && (app.splashAd.getVisibility() != View.GONE || dialog != null && dialog.isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			// Holds on to the first dialog only and prints its appearance once.
			if (dialog == null && (dialog = ShadowDialog.getLatestDialog()) != null) {
				System.out.println("The splash dialog showed.");
			}
		}
		ShadowWebView.LoadDataWithBaseURL adPage = shadowOf(ad).getLastLoadDataWithBaseURL();
		ShadowWebView.LoadDataWithBaseURL logPage = shadowOf(app.logView).getLastLoadDataWithBaseURL();
		System.out.println("Ad html loaded: " + (adPage == null ? "none" : adPage.data));
		System.out.println("Log server's page in the LogView: " + (logPage == null ? "none" : logPage.data));
		// The 30 s is the 300 rounds of 100 ms each.
		System.out.println(app.splashAd.getVisibility() == View.GONE ? "The splash closed." : "The splash is still open after 30 s.");
	}
}
