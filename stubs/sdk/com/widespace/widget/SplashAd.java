// Stand-in for the Widespace ad SDK's splash ad (an ad service, not rebuilt): only what ui/SplashAd uses.
package com.widespace.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashAd extends RelativeLayout {

	public interface OnCloseListener {
		void onClose();
	}

	protected URI sid;
	protected JSONObject adResponse;
	protected boolean isDismissed;
	protected String html;
	protected String adId;
	protected boolean transparent;
	protected OnCloseListener onCloseListener;
	protected WidespaceWebView webView;
	protected Dialog splashDialog;
	protected Animation fadeIn = new AlphaAnimation(0, 1);
	protected Handler handler = new Handler();

	public SplashAd(Context context, URI sid) {
		super(context);
		this.sid = sid;
		webView = new WidespaceWebView(context);
		addView(webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		splashDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		splashDialog.setContentView(this);
		fadeIn.setDuration(1000);
	}

	public void show() {
		splashDialog.show();
	}

	// The SDK's own request timer; this stand-in keeps none.
	protected void stopTimer() {
	}

	protected void handle(JSONObject adResponse) throws JSONException {
		html = adResponse.optString("html", null);
		transparent = adResponse.optBoolean("transparent");
	}

	protected void runOnNoAdOnUIThread() {
		handler.post(new Runnable() {
			public void run() {
				onNoAd();
			}
		});
	}

	protected void runOnLoadOnUIThread(WidespaceWebView webView) {
		handler.post(new Runnable() {
			public void run() {
				onLoad();
			}
		});
	}

	protected void onLoad() {
	}

	protected void onNoAd() {
	}
}
