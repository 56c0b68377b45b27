/*
 * Shows a web page inside a WebView and reports a screen view under the "track_name" extra; the
 * page is named by a string resource id passed as the int extra "url". Links that the WebView
 * client reports as selected are handed to the system as view intents. The static helper builds a
 * separate view intent for the about page of the station settings.
 */
package com.bridanix.fm.bridanix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bridanix.fm.bridanix.data.StationRegistry;

public class ActivityBrowser extends AppCompatActivity {

	private String url;
	private String trackName;

	/**
	 * The intent's data is the about URL of the settings, parsed as a Uri; the caller activity is
	 * not used.
	 */
	public static Intent createViewIntent(Activity from) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(
			StationRegistry.getInstance().getAboutUrl()));
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_browser);

		Intent starter = getIntent();
		url = getResources().getString(starter.getIntExtra("url", 0));
		trackName = starter.getStringExtra("track_name");

		BridanixApplication.getInstance().sendScreenView(trackName);

		WebView webView = findViewById(R.id.web_view);
		// Links passed to onLinkSelected leave this WebView and open in whichever activity handles
		// ACTION_VIEW for that Uri.
		webView.setWebViewClient(new UrlOverrideWebViewClient(url) {
			@Override
			public void onLinkSelected(String link) {
				Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				startActivity(openLink);
			}
		});
		webView.loadUrl(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


}
