package com.sellevia.android.appmgr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellevia.android.appmgr.util.Util;

/**
 * The intelligent-voice app: a web app that the phone's MicroServer serves.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl("http://127.0.0.1:" + Util.getMwsPort() + "/k/");
	}
}
