/*
 * Shows the help web page inside an embedded WebView under the custom title bar from the base
 * class. The title progress bar is shown at start and for every followed link, and hidden in
 * onPageFinished. Host lookup and connection failures swap the page for a local error message. The
 * back key steps through the WebView history before leaving the screen.
 */
package com.selmerio.videoshow;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selmerio.videoshow.log.Alog;

public class Help extends ExtendActivitys.Normal {
	private static final String TAG = "Help";
	private static final String HELP_URL = "https://help.example/help/help.jsp?method=help";
	private static final String EMPTY = "";
	private static final String MIME = "text/html";
	private static final String ENCODE = "UTF-8";

	private WebView mWebHelp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.help);
		// Stays visible until the first onPageFinished.
		setTitleProgressVisible(true);
		((TextView) findViewById(R.id.left_text))
				.setText(R.string.setting_option_help);
		mWebHelp = (WebView) findViewById(R.id.webView_help);

		WebSettings webSettings = mWebHelp.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setPluginsEnabled(true);
		// Keep navigation inside this WebView instead of opening the browser
		mWebHelp.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Alog.i(TAG, "url = " + url);
				setTitleProgressVisible(true);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Alog.i(TAG, "errorCode = " + errorCode + " description = "
						+ description + "failingUrl = " + failingUrl);
				// Only host lookup and connection failures show the localized error text, loaded
				// as HTML with empty base and history URLs. Other errors keep the WebView's own
				// error page.
				if (WebViewClient.ERROR_HOST_LOOKUP == errorCode || WebViewClient.ERROR_CONNECT == errorCode) {
					view.loadDataWithBaseURL(EMPTY,
							getString(R.string.s_err_web_load_failed), MIME,
							ENCODE, EMPTY);
				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Alog.i(TAG, "onPageFinished + url = " + url);
				setTitleProgressVisible(false);
			}

		});
		mWebHelp.loadUrl(HELP_URL);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet;
		// Back goes to the previous page while history exists. On the first page it falls through
		// to normal back handling, which closes the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebHelp != null
				&& mWebHelp.canGoBack()) {
			mWebHelp.goBack();
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
}
