package com.calrotor.tools.wbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The home banner: a web page shown inside the main screen. Links of the banner page open in the
 * banner itself.
 */
public class WBanner extends WebView {

	public WBanner( final Context context, final AttributeSet attrs ) {
		super( context, attrs );
		getSettings().setJavaScriptEnabled( true );
		setWebViewClient( new WebViewClient() );
	}
}
