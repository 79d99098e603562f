package com.jalnevik.walbum.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.utils.TwitterConstants;

/**
 * Twitter sign-in page in a WebView. It loads the authentication URL given in the extra
 * EXTRA_AUTH_URL_KEY and, when the page redirects to the app's callback URL, returns RESULT_OK
 * with that whole URL (it carries oauth_verifier) in EXTRA_CALLBACK_URL_KEY.
 */
public class LoginToTwitter extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleCallback(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleCallback(request.getUrl().toString());
			}
		});
		webView.loadUrl(getIntent().getStringExtra(TwitterConstants.EXTRA_AUTH_URL_KEY));
	}

	// Any other URL is left to the WebView.
	private boolean handleCallback(String url) {
		if (!url.startsWith(getString(R.string.twitter_callback_url)))
			return false;
		Intent result = new Intent();
		result.putExtra(TwitterConstants.EXTRA_CALLBACK_URL_KEY, url);
		setResult(RESULT_OK, result);
		finish();
		return true;
	}
}
