package fr.zalritia.commons.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.zalritia.core.appBridge.ActivityBridge;

/**
 * Web page shown inside the app's tablet or phone web screen: startForUrl opens that screen
 * (given by the ActivityBridge) for an address, and the screen's content is the page of the
 * address it was opened with.
 */
public class LMBWebView {

    public static final String EXTRA_URL = "lmb_web_view_url";

    private final Activity activity;
    private WebView webView;

    public LMBWebView(Activity activity) {
        this.activity = activity;
    }

    public static void startForUrl(Activity from, String url) {
        Intent intent = new Intent(from, ActivityBridge.getInstance().getWebViewActivity());
        intent.putExtra(EXTRA_URL, url);
        from.startActivity(intent);
    }

    public View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        webView = new WebView(activity);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        // Links stay inside the screen instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = activity.getIntent() != null ? activity.getIntent().getStringExtra(EXTRA_URL) : null;
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }
}
