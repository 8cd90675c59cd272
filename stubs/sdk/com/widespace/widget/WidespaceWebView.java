// Stand-in for the Widespace ad SDK's web view (an ad service, not rebuilt): only what ui/SplashAd uses.
package com.widespace.widget;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WidespaceWebView extends WebView {

	public interface OnUrlLoadedListener {
		void onUrlLoaded();
	}

	private OnUrlLoadedListener onUrlLoadedListener;

	public WidespaceWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				if (onUrlLoadedListener != null) {
					onUrlLoadedListener.onUrlLoaded();
				}
			}
		});
	}

	public void setOnUrlLoadedListener(OnUrlLoadedListener onUrlLoadedListener) {
		this.onUrlLoadedListener = onUrlLoadedListener;
	}
}
