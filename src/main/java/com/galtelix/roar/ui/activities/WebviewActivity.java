/*
 * Shows the page at the URL in the "extra.url" extra in a full-screen WebView. The URL is used as
 * the title, and an up button goes back.
 */
package com.galtelix.roar.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class WebviewActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("extra.url");
		WebView myWebView = new WebView(this);
		myWebView.setLayoutParams(new FrameLayout.LayoutParams
				(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		setContentView(myWebView);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		myWebView.setWebViewClient(new WebViewClient());
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		setTitle(url);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		myWebView.loadUrl(url);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// The up arrow acts as back and closes this screen.
		if ( item.getItemId() == android.R.id.home ) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}
}
