/*
 * Runs a full-screen splash ad on top of the Widespace SplashAd base class. show starts a
 * background request, and handle reads timing, the ad id and audio sources from the response,
 * filling placeholders in the ad HTML. requestAd then scales the ad to the display and loads it on
 * the UI thread. When the page loads, onLoad stores an impression event in the adevents table,
 * shows the dialog and autoplays audio. When no ad comes back, onNoAd stores a no-ad event and
 * closes. The page reaches close and playAudio through the JavaScript name "ad", and dismiss waits
 * on playLock until audio finishes.
 */
package com.velmetec.apptronic.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.util.DBUtil;
import com.widespace.widget.AdManager;
import com.widespace.widget.WidespaceWebView;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashAd extends com.widespace.widget.SplashAd implements
		Animation.AnimationListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private Object playLock = new Object();
	/**
	 * Matches play/pause markers written as comments in the ad HTML, capturing the action and its
	 * argument.
	 */
	Pattern audioPattern = Pattern.compile("(/\\*SDK Audio (play|pause) (.*?)\\*/)", Pattern.MULTILINE | Pattern.DOTALL);

	private int adWidth;
	private int adHeight;
	private int updateFrequency;
	/**
	 * Display time in the units the ad response uses; reset to 8 on each show and then replaced by
	 * handle.
	 */
	private int showTime = 8;
	/**
	 * Audio ids from contentObject.audio mapped to their src URLs; the id "autoPlay" is started as
	 * soon as the ad is shown.
	 */
	private Map<String, URL> audioUrlMap = new HashMap<String, URL>();
	private AdManager adManager = AdManager.getInstance(getContext());

	

	@Override
	public void show() {
		// Clears any response left from an earlier show, so the new request starts fresh.
		adResponse = null;
		showTime = 8;	
		
		// The ad request is a network call, so it runs off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				requestAd();
			}
		}).start();

	}

	private void requestAd() {
		try {
			// Keeps the scheme, host and path of sid but replaces its query with the list of
			// capabilities the client supports and requires.
			URI sidUri = new URI(sid.getScheme(), sid.getHost(), sid.getPath(),
					"capabilities=0,1,2,8,9,10,11,15,16"
							+ "&capabilitiesRequired={8},{9}", null);
			adResponse = adManager.requestAd(sidUri);
			if (adResponse != null) {
				// If the ad was dismissed while the request was in flight, the response is dropped
				// without showing anything.
				if (!isDismissed) {
					stopTimer();
					handle(adResponse);
					// handle may leave html null when the response carries no creative, and that
					// case takes the same no-ad path.
					if(html == null) {
						runOnNoAdOnUIThread();
					} else {
						((AppActivity) getContext()).onSplash();
	
						Display display = ((WindowManager) getContext()
								.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						int displayWidth = display.getWidth();
						int displayHeight = display.getHeight();
						double displayAspectRatio = (double) displayWidth / displayHeight;
						double aspectRatio = (double) adWidth
								/ adHeight;
						final int newScale;
						// Fits the ad inside the display and keeps its aspect ratio. For example,
						// a 720x1280 display (0.5625) and a 320x480 ad (0.667) take this branch,
						// giving scale round(720/320*100)=225 and a size of 720x1080.
						if (displayAspectRatio <= aspectRatio) {
							newScale = (int) Math.round((double) displayWidth
									/ adWidth * 100);
							adWidth = displayWidth;
							adHeight = (int) (displayWidth / aspectRatio);
						} else {
							newScale = (int) Math.round((double) displayHeight
									/ adHeight * 100);
							adHeight = displayHeight;
							adWidth = (int) (displayHeight * aspectRatio);
						}
	
						((AppActivity) getContext()).runOnUiThread(new Runnable() {
							public void run() {
								webView.setInitialScale(newScale);
								webView
										.setOnUrlLoadedListener(new WidespaceWebView.OnUrlLoadedListener() {
											public void onUrlLoaded() {
												runOnLoadOnUIThread(webView);
											}
										});
								webView.loadDataWithBaseURL(null, html,
										"text/html", "utf-8", null);
							}
						});
					}
				}
			} else {
				runOnNoAdOnUIThread();
			}
		} catch (Exception e) {
			System.out.println("DEBUG:" + e);
			runOnNoAdOnUIThread();
			e.printStackTrace();
		}
	}
	
	protected void handle(JSONObject adResponse) throws JSONException {
		super.handle(adResponse);

		updateFrequency = adResponse.optInt("updateFrequency", 0);

		if (adResponse.has("showTime")) {
			showTime = adResponse.optInt("showTime", 0);
		} else {
			// When the response has no showTime, it falls back to the update frequency.
			showTime = updateFrequency;
		}
		
		// showTime never exceeds updateFrequency. For example, showTime 10 with updateFrequency 5
		// gives 5, and a missing updateFrequency makes both 0.
		showTime = Math.min(showTime, updateFrequency);

		adId = "";
		if (adResponse.has("adId")) {
			adId = adResponse.getString("adId");
		}

		audioUrlMap.clear();
		
		// The close marker is replaced with a call to close() on the JavaScript interface "ad"
		// registered in the constructor.
		html =
						html
								.replace("/*SDK Close*/",
										"ad.close();");
	
			html = html.replaceAll("\\*DEVICEID\\*", adManager
					.getDic().getUuid());
			html = html.replaceAll("\\*SCREENWIDTH\\*", adManager
					.getDic().getScreenWidth());
			html = html.replaceAll("\\*SCREENHEIGHT\\*", adManager
					.getDic().getScreenHeight());
			
			String appnetId = ((AppActivity) getContext()).getAppnetId();
			if(appnetId == null) {
				appnetId = "";
			}
			html = html.replaceAll("\\*REGISTRATIONID\\*", appnetId);
			html = html.replaceAll("\\*STOREID\\*", getContext().getPackageName());
				
		try {
			
			
			// Each entry of contentObject.audio has to be an object with a string src; a bad entry
			// or a malformed URL fails the whole handle call.
			if(adResponse.has("contentObject") && ((JSONObject) adResponse.get("contentObject")).has("audio")) {

					JSONObject audioMap = (JSONObject) ((JSONObject) adResponse.get("contentObject")).get("audio");
					for (Iterator<String> audioEntries = audioMap.keys(); audioEntries.hasNext();) {
						final String audioKey = audioEntries.next();
							String urlString = (String) ((JSONObject) audioMap.get(audioKey)).get("src"); 
						audioUrlMap.put(audioKey, new URL(urlString));
					}
							
			}
		} catch(Exception e) {
			e.printStackTrace();
			// Rethrown as JSONException so that requestAd treats broken audio data as no ad.
			throw new JSONException("Unable to initialize audio:"+e.getMessage());
		}
		
		// Reset after every response because requestAd overwrites these with the scaled size.
		adWidth = 320;
		adHeight = 480;
	}

	protected void onLoad() {
		
		if(!isDismissed) {
			try {
		        SQLiteDatabase database = new DBUtil(getContext()).getDb();
		        String timestamp = String.valueOf(System.currentTimeMillis());

		        // The timestamp is milliseconds since the epoch. The ad id and zone host are
		        // URL-encoded, and the row is stored for triggerLog to send later.
		        String impressionURI = (((AppActivity) getContext()).getServer())+"/logging/ad.php?event=impression&uid=[uid]&adid="+URLEncoder.encode(adId)+"&type=splash&adsystem=widespace&zone="+URLEncoder.encode(sid.getHost(),"utf-8")+"&timestamp="+timestamp;
		        String query = "INSERT INTO adevents(EVENT_NAME,EVENT_URL) VALUES(\"noad\","+DatabaseUtils.sqlEscapeString(impressionURI)+")";
		        database.execSQL(query);
		        database.close();
		        ((AppActivity) getContext()).triggerLog();
			} catch(Exception e) {
				e.printStackTrace();
			}

			try {
				if (transparent) {
					webView.setBackgroundColor(Color.TRANSPARENT);
				} else {
					webView.setBackgroundColor(Color.BLACK);
				}
				// The dialog is shown before the layout params are changed, and the new size is
				// taken from the scaling done in requestAd.
				splashDialog.show();
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView
						.getLayoutParams();
				layoutParams.height = adHeight;
				layoutParams.width = adWidth;
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				webView.startAnimation(fadeIn);
				for (String audioId:audioUrlMap.keySet()) {
					if ("autoPlay".equals(audioId)) {
						// Playback is posted to the handler rather than started inside this loop.
						handler.post(new Runnable() {
							public void run() {
								playAudio(audioId);
							}
						});

					}
				}
			} catch (Exception e) {
			}
			
		}
	}

	protected void onNoAd() {
		try {
	        SQLiteDatabase database = new DBUtil(getContext()).getDb();
	        String timestamp = String.valueOf(System.currentTimeMillis());
	        String noadURI = (((AppActivity) getContext()).getServer())+"/logging/ad.php?event=noad&uid=[uid]&type=splash&adsystem=widespace&zone="+URLEncoder.encode(sid.getHost(),"utf-8")+"&timestamp="+timestamp;
	        String query = "INSERT INTO adevents(EVENT_NAME,EVENT_URL) VALUES(\"noad\","+DatabaseUtils.sqlEscapeString(noadURI)+")";
	        database.execSQL(query);
	        database.close();
	        ((AppActivity) getContext()).triggerLog();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Closing runs on a new thread, since the activity's closeSplash may lead to dismiss,
		// which can block while audio plays.
		new Thread(new Runnable() {
			public void run() {
				close();
			}
		}).start();
	}
	
	public void dismiss() {
		try {
			if (!isDismissed) {
				// Blocks until onCompletion or onError wakes playLock, so the splash stays up
				// until a playing clip ends.
				if(mediaPlayer.isPlaying()) {
					synchronized(playLock) {
						playLock.wait();
						}
				}
				isDismissed = true;
				if (onCloseListener != null) {
					onCloseListener.onClose();
				}
			}
			// Runs even when the ad was already dismissed, so the player is released from any
			// previous source.
			mediaPlayer.reset();
		} catch (Exception e) {
		}
	}

	@JavascriptInterface
	public void close() {
		((AppActivity) getContext()).closeSplash();
	}
	
	/**
	 * Fades out over 1000 ms and hides the view at once. onAnimationEnd then dismisses the dialog.
	 */
	public void closeDialog() {
		handler.post(new Runnable() {
			public void run() {
				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(1000);
				fadeOut.setAnimationListener(SplashAd.this);
				startAnimation(fadeOut);
				setVisibility(View.GONE);
			}
		});
	}

	public void onAnimationEnd(Animation animation) {
		splashDialog.dismiss();
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	private MediaPlayer mediaPlayer = new MediaPlayer();

	public SplashAd(Context context, URI sid) {
		super(context, sid);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		webView.addJavascriptInterface(this, "ad");
		splashDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
            	// Back closes the splash through the activity, and returning false still lets the
            	// dialog handle the key as it normally would.
            	if(keyCode == KeyEvent.KEYCODE_BACK) {
            		((AppActivity) getContext()).closeSplash();
            	} 
            	return false;
            }
        });
				
	}

	/**
	 * Exposed to the ad page through JavaScript. The player is reset before each new source, and
	 * prepareAsync leads to onPrepared, which starts playback.
	 */
	@JavascriptInterface
	public void playAudio(String audioId) {
		mediaPlayer.setScreenOnWhilePlaying(false);
		URL audioUrl = audioUrlMap.get(audioId);

		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(audioUrl.toString());
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// An id that is not in audioUrlMap leaves audioUrl null, and that failure also comes
			// out as a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		
				mediaPlayer.start();
	}

	/**
	 * Wakes any dismiss call waiting for playback to finish.
	 */
	public void onCompletion(MediaPlayer mp) {
		
			mediaPlayer.reset();
			synchronized(playLock) {
				playLock.notifyAll();
			}
		
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		synchronized(playLock) {
			playLock.notifyAll();
		}
		// Returning false makes MediaPlayer call onCompletion as well, so the player is reset
		// after an error.
		return false;
	}
	
	public long getShowTime() {
		return showTime;
	}

}
