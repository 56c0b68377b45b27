/*
 * WebViewClient that lets the WebView load only the URL given at construction and hands every
 * other navigation to onLinkSelected. Returning true cancels the WebView's own load, so subclasses
 * decide what a tapped link does.
 */
package com.bridanix.fm.bridanix;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class UrlOverrideWebViewClient  extends WebViewClient {
    private String url;

    public UrlOverrideWebViewClient(String loadingUrl) {
        super();
        this.url = loadingUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Exact string match, so the same page with a trailing slash or a fragment counts as a
        // different URL and goes to onLinkSelected.
        if(url.equals(this.url)) {
            return false;
        } else {
            this.onLinkSelected(url);
            return true;
        }
    }

    public abstract void onLinkSelected(String url);
}
