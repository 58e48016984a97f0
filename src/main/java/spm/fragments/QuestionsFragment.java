/*
 * Hosts a WebView that shows a server page, exposes a JavaScriptInterface to page scripts as
 * "Android", and keeps a hidden second WebView that dummy_load fills on request. The WebViewClient
 * keeps http and https links inside the view, sends tel: links to the dialer and market: links to
 * a store app, and reports each page start and finish to HomeActivity's progress indicator. On
 * finish it stores a signed-in flag and any catc_id found in the URL. Downloads are handed to
 * Downloader under external storage, and back steps through page history until the starting URL.
 */
package spm.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import clear.my.doubts.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import spm.activities.HomeActivity;
import spm.lib.Downloader;
import spm.lib.JavaScriptInterface;
import spm.lib.SharedPref;

public class QuestionsFragment extends Fragment {

	private WebView mWebView;
	private String url;
	private boolean signed = false;
	private WebView dummy_webview;

	/**
	 * Sets a default page; onCreateView replaces it with the "url" argument whenever arguments are
	 * present.
	 */
	public QuestionsFragment() {
		if (url == null) {
			this.url = "http://m.app.example/annoucements";
		}
	}

	/**
	 * The URL is also put in the arguments so a fragment the framework recreates with the
	 * no-argument constructor still loads it.
	 */
	public QuestionsFragment(String url) {
		this.url = url;
		Bundle args = new Bundle();
		args.putString("url", url);
		setArguments(args);
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_videos, container,
				false);
		// Arguments win over the field, so setUrl called before the view exists has no effect when
		// arguments are set.
		if (getArguments() != null) {
			url = getArguments().getString("url");
		}

		mWebView = (WebView) rootView.findViewById(R.id.webview);
		dummy_webview = (WebView) rootView.findViewById(R.id.dummy_webview);
		// The hidden view has JavaScript and DOM storage on and skips the cache, so each
		// dummy_load fetches the page fresh.
		dummy_webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		dummy_webview.getSettings().setJavaScriptEnabled(true);
		dummy_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		dummy_webview.getSettings().setDomStorageEnabled(true);
		if (url != null) {
			mWebView.loadUrl(url);
		}
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach this object as window.Android.
		mWebView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "Android");
		System.out.println("USER:"
				+ mWebView.getSettings().getUserAgentString());

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				} else if (url.startsWith("http:") || url.startsWith("https:")) {

					// http and https links load in the same view, so they never open an outside
					// browser.
					view.loadUrl(url);
				} else {

					Uri uri = Uri.parse(url);
					// Reached only for URLs that are neither tel: nor http(s); a scheme other than
					// market ends at the final return with nothing opened.
					if (uri.getScheme().equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							Activity host = (Activity) view.getContext();
							host.startActivity(intent);
							return true;
						} catch (ActivityNotFoundException e) {
							// no store app installed: open the store page in the browser
							view.loadUrl("http://play.google.com/store/apps/"
									+ uri.getHost() + "?" + uri.getQuery());
							return false;
						}
					}
				}

				if (url.contains("&")) {

				} else {
					if (url.contains("?")) {

					}
				}

				// Returning true tells the WebView not to load the URL itself, since the branches
				// above have already loaded or dispatched it.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error replaces the page with a bundled error page from the app's
				// assets.
				mWebView.loadUrl("file:///android_asset/myerror_page.html");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				((HomeActivity) getActivity()).toggleProgress(false);

				// signed stays false in the shown code, so every finished page whose URL lacks
				// "users" writes signed_in true to the "UserDetails" preferences again.
				if (!url.contains("users") && !signed) {
					try {
						SharedPreferences settings = getActivity()
								.getSharedPreferences("UserDetails",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();

						editor.putBoolean("signed_in", true);
						editor.commit();
					} catch (Exception e) {
					}
				}

				Log.d("Loded", "CATC " + url);
				if (url.contains("catc_id")) {
					// The id is parsed only while the stored value is -1, so once an id is stored
					// it is never replaced.
					if (SharedPref.get_int(getActivity(), "catc_id") == -1) {
						try {
							// Takes the text after the first "catc_id=" up to the next "&" or the
							// end: "...?catc_id=12&x=1" gives 12. A non-numeric value throws here
							// and is only logged.
							String sub_url = url.substring(
									url.indexOf("catc_id="), url.length());
							String catc_id = "";
							if (sub_url.contains("&")) {
								catc_id = sub_url.substring(
										sub_url.indexOf("=") + 1,
										sub_url.indexOf("&"));
							} else {
								catc_id = sub_url.substring(sub_url
										.indexOf("=") + 1);
							}
							Log.d("CATC_ID", "CATC_ID " + catc_id);
							int id = Integer.parseInt(catc_id);
							SharedPref.store_int(getActivity(), "catc_id", id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}

			@Override
			public void onPageStarted(WebView view, final String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				((HomeActivity) getActivity()).toggleProgress(true);

			}

		});
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				NotificationManager mNotifyManager = (NotificationManager) getActivity()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						getActivity());
				mBuilder.setContentTitle("Download")
						.setContentText("Download in progress")
						.setSmallIcon(R.drawable.ic_action_download);

				// Files go to a fixed folder under external storage, which is created first if it
				// doesn't exist.
				String download_dir = Environment
						.getExternalStorageDirectory() + "/GALLATIA/Downloads";
				File f = new File(download_dir);
				f.mkdirs();

				// The file name is the last path segment without any query, then URL-decoded:
				// ".../my%20notes.pdf?x=1" becomes "my notes.pdf".
				String file_name = url.substring(url.lastIndexOf('/') + 1,
						url.length());

				if (file_name.contains("?")) {
					file_name = file_name.substring(0, file_name.indexOf("?"));
				}

				try {
					file_name = URLDecoder.decode(file_name, "UTF-8");
				} catch (UnsupportedEncodingException e) {

				}
				// getName() keeps only the part after the last "/" that decoding may have
				// produced: "a%2Fb.pdf" decodes to "a/b.pdf" and ends as "b.pdf".
				file_name = new File(file_name).getName();

				Downloader downloader = new Downloader(getActivity(),
						mNotifyManager, mBuilder, download_dir, file_name);
				// The toast below shows as soon as the download is started, not when it finishes.
				downloader.execute(url);

				Toast.makeText(getActivity(), "Download Started!",
						Toast.LENGTH_LONG).show();
			}

		});

		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean preventGoBack = false;
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {

					// Back goes one page back unless the view is already on its starting URL. Only
					// the key-up event acts, and returning false lets the host handle back.
					if (mWebView.canGoBack()
							&& !mWebView.getUrl().equals(url)) {
						mWebView.goBack();
						preventGoBack = true;

					}
				}
				return preventGoBack;
			}
		});

		// CookieSyncManager must be created before cookies can sync on older Android versions.
		CookieSyncManager.createInstance(mWebView.getContext()).sync();
		CookieManager.getInstance().acceptCookie();

		return rootView;
	}

	/**
	 * Works only after onCreateView has run, since the hidden view is looked up there.
	 */
	public void dummy_load(String url) {

		dummy_webview.loadUrl(url);

	}

	public WebView getmWebView() {
		return mWebView;
	}

	public void setmWebView(WebView mWebView) {
		this.mWebView = mWebView;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
