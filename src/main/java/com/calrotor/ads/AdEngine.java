/*
 * Shows a banner ad inside a layout sized to 320x50 dip. A caller invokes getAd or
 * getAdByFillRate, and the engine clears the current ad and draws a random slot from the shared
 * AdApp. For a web slot it builds a WebView that starts loading at once but is attached only after
 * a random delay, through the handler. Touches on the ad make later link loads open outside the
 * app, and destroy removes the ad and cancels any pending attach.
 */
package com.calrotor.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.Random;

import misarel.clases.Globals;

public class AdEngine extends RelativeLayout { 

	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;
	/**
	 * Delays in milliseconds before a web ad is attached; one is picked at random for each ad.
	 */
	private static final long[] TIEMPOS_ESPERA = {800,1000, 1200};
	/**
	 * Created on the constructing thread's looper, so the delayed runnables that add ad views run
	 * on that thread.
	 */
	private final Handler _handler;
	private final AdApp _adApp;
	private int _layerW = 0;
	private int _layerH = 0;
	private int _bannerW = 0;
	private int _bannerH = 0;
	public AdEngine( final Context context ) {
		super( context );
		this._handler = new Handler( );
		this._adApp = AdApp.getInstance( );
		init(context);
	}

	public AdEngine( final Context context, final AttributeSet attrs ) {
		super( context, attrs );
		this._handler = new Handler( );
		this._adApp = AdApp.getInstance( );
		init(context);
	}

	protected void init(Context context){
		_bannerW = BANNER_AD_WIDTH;
		_bannerH = BANNER_AD_HEIGHT;
		// At density 2.0 the layer is 640x100 px for the 320x50 dip banner.
		_layerW = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _bannerW, context.getResources().getDisplayMetrics());
		_layerH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _bannerH, context.getResources().getDisplayMetrics());
		LayoutParams p = new LayoutParams(_layerW, _layerH);
		setLayoutParams(p);
	}

	/**
	 * Converts the width from dip to pixels with this view's metrics and compares it with the
	 * screen width from the given context; at density 2.0, a 320 dip banner needs at least 640 px.
	 */
	protected boolean canFit(int bannerWidth, Context context){
		int bannerWidthInDip = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerWidth, this.getResources().getDisplayMetrics());
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels >= bannerWidthInDip;
	}

	// limits the view to 468x60 scaled by the integer density factor
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// densityDpi / 160 is truncated: 480 dpi gives 3 and a cap of 1404x180 px, and 240 dpi
		// gives 1 and 468x60. Below 160 dpi it gives 0, which the > 0 checks treat as no cap.
		int maxAdWidth = 468, maxAdHeight = 60;
		float density = getContext().getResources().getDisplayMetrics().densityDpi;
		int offset = (int)density / DisplayMetrics.DENSITY_DEFAULT;
		maxAdWidth *= offset;
		maxAdHeight *= offset;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Only specs above the cap are replaced, and then with AT_MOST, so smaller parent sizes
		// pass through unchanged.
		if (maxAdWidth > 0 && widthSize > maxAdWidth) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxAdWidth, MeasureSpec.AT_MOST);
		}
		if (maxAdHeight > 0 && heightSize > maxAdHeight) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxAdHeight, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void destroy( ) {
		try {
			hideAd( );
			// Dropping pending callbacks keeps a delayed PushAdViewRunnable from adding a view
			// after destroy.
			_handler.removeCallbacksAndMessages( null );
			this.removeAllViews( );
		} catch ( final Exception e ) {
			e.printStackTrace( );
		}
	}

	/**
	 * Discards every message, but callers still build their strings.
	 */
	private static void log( final String message ) {
	}

	private long getRandomDelay(){
		Random rnd = new Random();
		long waitTime = TIEMPOS_ESPERA[rnd.nextInt(TIEMPOS_ESPERA.length)];
		log(String.format("delayed:%d",waitTime));
		return waitTime;
	}


	public void hideAd( ) {
		try{
			// the web ad taken off is destroyed, so its page stops running
			final View ad = this.getChildAt(0);
			this.removeAllViews();  
			// Only the first child is checked for a WebView; any other children are just removed.
			if (ad instanceof WebView) ((WebView) ad).destroy();
			this.invalidate();
			log("all subviews removed -> hide");
		}catch(Exception e){
			log("hideAd Error:" + e.getMessage());
		}
	}

	public void getAdByFillRate( ){
		// Math.random() lies in [0, 1), so a fill rate of 0.25 loads on about one call in four,
		// and a rate of 1 or more loads every time.
		if(Math.random() <= _adApp.getFillRate()){
			getAd();
		}else{
			log("fillrate:" + _adApp.getFillRate());
		}
	}
	public void getAd( ) {
		// Clearing first means nothing is shown while the next web ad waits out its delay.
		if ( getChildCount( ) > 0 ) {
			hideAd( );
		}
		getAdSlot( );
	}

	private void getAdSlot( ) {
		if ( _adApp.getAdSlotSize( ) == 0 ) {
			return;
		}
		final AdSlot adSlot = _adApp.getRandomSlot();
		if(adSlot == null){
			log("Exit due no adnetwork available");
			return;
		}
		log("adNetworkId:"+  adSlot.getIdEmpresa());

		// Picks the loader by network id. Id 10 treats the slot's code as a page address, and an
		// unknown id leaves the view empty.
		switch ( adSlot.getIdEmpresa( ) ) {
		case 4:
			MobFox(adSlot);
			break;
		case 2:
			InnerActive(adSlot);
			break;
		case 1:
			Millennial(adSlot);
			break;
		case 6:
			RevMob( );
			break;
		case 3:
			AppNext(adSlot);
			break;
		case 10:
			WebAd(adSlot.getCode());
			break;
		default:
			break;

		}
	}
	private void Millennial(final AdSlot adSlot){
	}
	private void InnerActive(final AdSlot adSlot){
	}
	private void AppNext(final AdSlot adSlot){
	}
	private void RevMob(){
	}
	private void MobFox(final AdSlot adSlot){
	}
	/*
	 * Web Ad
	 * */

	final WebChromeClient chromeClient = new WebChromeClient() {
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
		}
		// Cancelling each script dialog and returning true means the ad page never shows an alert,
		// confirm or prompt.
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			result.cancel();
			return true;
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			result.cancel();
			return true;
		}
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			result.cancel();
			return true;
		}
	};

	/**
	 * The touch listener sets touched only to true, so after the first touch it stays set for the
	 * life of that ad.
	 */
	private static class WebClient extends WebViewClient{
		private boolean touched = false;
		public void setTouched(boolean touchEnabled){
			touched = touchEnabled;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			log("onPageStarted:" + url);

		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			log("onPageFinished:" + url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true in both branches keeps the WebView from navigating itself. Before a
			// touch the load is dropped; after one, the address goes to an ACTION_VIEW activity.
			log("overrideUrl:" + url);
			if (touched){
				log("touched:" + url);
				view.stopLoading();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				view.getContext().startActivity(browserIntent);
			}
			return true;
		}
	}
	private void WebAd(final String adReq ){
		final WebView view = new WebView( getContext( ) );
		// Takes the full parent width but the banner's pixel height from init, pinned top and
		// centre.
		final LayoutParams layoutParams = new LayoutParams( LayoutParams.MATCH_PARENT, _layerH );
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		layoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
		view.setLayoutParams(layoutParams );
		view.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
		view.setVerticalScrollBarEnabled( false );
		view.setHorizontalScrollBarEnabled( false );

		view.getSettings().setDefaultTextEncodingName("utf-8");
		view.getSettings().setJavaScriptEnabled( true );
		view.getSettings().setLoadsImagesAutomatically(true);
		view.getSettings().setUseWideViewPort(true);
		view.getSettings().setLoadWithOverviewMode(true);
		view.setWebChromeClient(chromeClient);

		final WebClient client = new WebClient();
		view.setWebViewClient( client );    
		// Press and release both mark the client; returning false lets the WebView still handle
		// the touch and follow the link.
		view.setOnTouchListener(new View.OnTouchListener() {


			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					client.setTouched(true);
					break;
				default:
					break;
				}

				return false;
			}
		});
		// Posted before loadUrl, so the page loads while the view is still detached.
		_handler.postDelayed(new PushAdViewRunnable(view), getRandomDelay( ));  //esperar un tiempo al azar
		// Appends the app version as a query: a code of ad with version 7 requests ad?v=7.
		view.loadUrl(adReq + "?v=" +  Globals.getInstance().appVersion);
		log("WebAd -> adReq:" + adReq);
	}
	private final class PushAdViewRunnable implements Runnable {

		private View adView;

		public PushAdViewRunnable( final View adView ) {
			this.adView = adView;
		}

		@Override
		public void run() {
			try{
				// Clearing again matters when ads are requested in a row. If A is attached and B's
				// runnable fires later, A is removed and destroyed, so only B shows.
				AdEngine.this.hideAd();  
				AdEngine.this.postInvalidate();
				AdEngine.this.addView(adView);
				log("adview pushed");
			}catch(Exception e){
				log("SetAdViewRunnable error:"+e.toString());

			}

		}
	}

}
