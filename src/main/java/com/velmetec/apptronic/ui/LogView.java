/*
 * Renders HTML fetched over HTTP inside a WebView, one page at a time, for callers on background
 * threads. loadSynchronousUrl fetches the URL with an Apache HTTP client that shares the cookie
 * store from the activity's HttpContext, then hands any non-blank HTML to the UI thread through
 * loadDataWithBaseURL. The lock and the loading flag keep renders one after another. When a page
 * other than a data: URL finishes, the WebViewClient loads an empty data page 100 ms later, and
 * that page's finish clears loading and wakes the next caller. calllock lets only one fetch run at
 * a time, and the view must be built with an AppActivity context.
 */
package com.velmetec.apptronic.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmetec.apptronic.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class LogView extends WebView {
	/**
	 * Taken from the activity so that cookies set elsewhere in the app go with these requests.
	 */
	private HttpContext httpContext;
	private Object lock = new Object();
	private Object calllock = new Object();
	/**
	 * True from the moment a render is queued until the empty data: page or an error ends it;
	 * guarded by lock.
	 */
	boolean loading = false;
	
	public static class LogCallException extends Exception {
		public LogCallException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Shows JavaScript alert() calls as a native dialog that cannot be cancelled, so the page
	 * stays blocked until OK confirms the JsResult.
	 */
	public class LogViewChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(getContext())
				.setTitle("javaScript dialog")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
				.setCancelable(false)
				.create()
				.show();
			// Returning true tells the WebView that the alert is handled here, so it shows no
			// dialog of its own.
			return true;
		}
		
		
	}

	private LogViewChromeClient logViewChromeClient = new LogViewChromeClient();

	public LogView(Context context) {
		super(context);
		initialize();
	}

	public LogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public LogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		setWebViewClient(webViewClient);
		setWebChromeClient(logViewChromeClient);
		getSettings().setAppCacheEnabled(false);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
			// The cast throws ClassCastException unless the view is inflated or built with an
			// AppActivity context.
			httpContext = ((AppActivity) getContext()).getHttpContext();
	}
	

	private DefaultHttpClient httpClient = new DefaultHttpClient();

	private WebViewClient webViewClient = new WebViewClient() {

		public void onPageFinished(WebView view, String url) {
			// The empty data page loaded after each real page ends the render cycle, so only its
			// finish releases the next waiting caller.
			if (url != null && url.startsWith("data:")) {
				synchronized(lock) {
					loading = false;
					lock.notify();
				}
			} else {
				synchronized(lock) {
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						public void run() {
							((AppActivity) getContext()).runOnUiThread(new Runnable() {
								public void run() {
									loadData("", "text/plain", "US-ASCII");
								}
							});
						}
					}, 100);
				}
			}
		};

		// Reloads every link the user follows with no-cache headers, and returning true stops the
		// WebView from also loading it the default way.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("Cache-Control", "no-cache,no-transform");
			view.loadUrl(url, extraHeaders);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// On a load error the cycle also ends, so a waiting caller is released rather than
			// left to its 60-second timeout.
			synchronized(lock) {
				loadData("", "text/plain", "US-ASCII");
				loading = false;
				lock.notify();
				return;
			}
		}
	};

	public void loadSynchronousUrl(String url) throws URISyntaxException,
			ClientProtocolException, IOException, ProtocolException, LogCallException {
		synchronized(calllock) {
			HttpGet request = new HttpGet();
			URI uri = new URI(url);
	
			request.addHeader("User-Agent", AppActivity.userAgent);
			request.addHeader("Cache-Control", "no-cache, no-transform");
			// Lets the client follow redirects, so the target host and request read from the
			// context below are those of the final hop.
			request.getParams().setParameter(
					"http.protocol.handle-redirects",
					Boolean.TRUE);
			request.setURI(uri);
	
			BasicHttpContext context = new BasicHttpContext();
			context.setAttribute("http.cookie-store", httpContext
					.getAttribute("http.cookie-store"));
	
			HttpResponse response = httpClient.execute(request, context);
			if (response.getStatusLine().getStatusCode() == 200) {
				final String finalHost = ((HttpHost) context
						.getAttribute("http.target_host")).toURI();
	
				final HttpUriRequest finalRequest = (HttpUriRequest) context
						.getAttribute("http.request");
	
				// The final URL becomes the base URL, so relative links in the fetched HTML
				// resolve against the page the redirects ended on.
				final String finalUrl = finalHost
						+ finalRequest.getURI().toString();
	
				final Header contentType = response.getLastHeader("Content-Type");
				if (contentType != null
						&& contentType.getValue().startsWith("text/html")) {
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					response.getEntity().writeTo(baos);
					baos.close();
					final String html = new String(baos.toByteArray(),
							"US-ASCII");
					// Empty or whitespace-only bodies, and responses that are not text/html, are
					// dropped without touching the view.
					if (html.trim().length() != 0) {
						synchronized(lock) {
							while(loading)
							{
								try {
									// Waits at most 60 s for the previous page. After any wake-up
									// or timeout, loading is forced to false, so one stuck render
									// holds up the next call by at most a minute.
									lock.wait(60000);
									loading = false;
								} catch (InterruptedException e) {
								}
							}
							// Set before the UI runnable is posted, while still holding the lock,
							// so that a second caller sees the render as in progress.
							loading = true;
							((AppActivity) getContext()).runOnUiThread(new Runnable() {
								public void run() {
									// Cancels any load still running before the new HTML is shown.
									stopLoading();
									loadDataWithBaseURL(finalUrl, html,
											"text/html", "US-ASCII", "");
								}
							});
						}
					}
				}
			} else {
				// Any status other than 200 is reported as an error carrying the code and reason
				// phrase, for example "HTTP not OK:404 Not Found".
				throw new LogCallException("HTTP not OK:"+response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
			}
		}
	}
	
}
