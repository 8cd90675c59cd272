// Stand-in for the Widespace ad SDK's ad manager (an ad service, not rebuilt): only what ui/SplashAd uses.
package com.widespace.widget;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

	public static class Dic {
		private String uuid = UUID.randomUUID().toString();
		private String screenWidth;
		private String screenHeight;

		public String getUuid() {
			return uuid;
		}

		public String getScreenWidth() {
			return screenWidth;
		}

		public String getScreenHeight() {
			return screenHeight;
		}
	}

	private static AdManager instance;
	private Dic dic = new Dic();

	private AdManager(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		dic.screenWidth = String.valueOf(metrics.widthPixels);
		dic.screenHeight = String.valueOf(metrics.heightPixels);
	}

	public static synchronized AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager(context);
		}
		return instance;
	}

	public Dic getDic() {
		return dic;
	}

	// The ad server's JSON answer, or null where it has no ad.
	public JSONObject requestAd(URI uri) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		try {
			if (connection.getResponseCode() != 200) {
				return null;
			}
			InputStream in = connection.getInputStream();
			String body = new String(in.readAllBytes(), "UTF-8").trim();
			return body.isEmpty() ? null : new JSONObject(body);
		} finally {
			connection.disconnect();
		}
	}
}
