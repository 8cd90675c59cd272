/*
 * Starts the app: a LogView fills the whole screen, its WebView user agent is copied into a static
 * field, and a splash ad is shown for the zone URI taken from a string resource. Once something
 * calls onSplash, closeSplash is scheduled for the ad's show time in seconds, and it dismisses and
 * closes the splash off the main thread. triggerLog sends every queued ad event URL through the
 * LogView on a worker thread. It puts the device uuid into each URL and deletes a row only when
 * its load did not throw, so failed events wait for the next trigger.
 */
package com.velmetec.apptronic;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.velmetec.apptronic.ui.LogView;
import com.velmetec.apptronic.ui.SplashAd;
import com.velmetec.apptronic.util.DBUtil;
import com.widespace.widget.AdManager;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AppActivity extends Activity {
	/**
	 * Stays null until an AppActivity has been created, and each new activity overwrites it.
	 */
	public static String userAgent;
	private HttpContext httpContext = new BasicHttpContext();
	LogView logView;
	SplashAd splashAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getHttpContext hands out this same context, so all its users share one cookie store for
		// this activity's lifetime.
		httpContext.setAttribute("http.cookie-store", new BasicCookieStore());
		logView = new LogView(this);
		setContentView(logView);
		userAgent = logView.getSettings().getUserAgentString();
		splashAd = new SplashAd(this, URI.create(getString(R.string.splash_zone)));
		splashAd.show();
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public String getServer() {
		return getString(R.string.server);
	}

	public String getAppnetId() {
		return getString(R.string.appnet_id);
	}

	public void onSplash() {
		// Each call starts its own Timer, and closeSplash then runs on that Timer's thread.
		new Timer().schedule(new TimerTask() {
			public void run() {
				closeSplash();
			}
		}, splashAd.getShowTime() * 1000);
	}

	public void closeSplash() {
		// Runs on a fresh thread rather than the UI thread, and calls dismiss before closeDialog.
		new Thread(new Runnable() {
			public void run() {
				splashAd.dismiss();
				splashAd.closeDialog();
			}
		}).start();
	}

	public void triggerLog() {
		new Thread(new Runnable() {
			public void run() {
				String uid = AdManager.getInstance(AppActivity.this).getDic().getUuid();
				SQLiteDatabase database = new DBUtil(AppActivity.this).getDb();
				Cursor cursor = database.query("adevents", new String[] {"_id", "EVENT_URL"}, null, null, null, null, null);
				while (cursor.moveToNext()) {
					try {
						logView.loadSynchronousUrl(cursor.getString(1).replace("[uid]", uid));
						// Reached only if the load did not throw, so a failed event keeps its row
						// and is retried by the next triggerLog.
						database.delete("adevents", "_id = ?", new String[] {cursor.getString(0)});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Closed only after every row has been tried, including rows whose load threw.
				cursor.close();
				database.close();
			}
		}).start();
	}
}
