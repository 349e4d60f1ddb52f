package com.calrotor.tools.deactivableviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off: deactivated, it neither intercepts nor handles
 * touch events, so they reach the page (a zoomed picture pans instead of turning the page).
 */
public class DeactivableViewPager extends ViewPager {

	private boolean active = true;

	public DeactivableViewPager( final Context context, final AttributeSet attrs ) {
		super( context, attrs );
	}

	public void activate( ) {
		active = true;
	}

	public void deactivate( ) {
		active = false;
	}

	@Override
	public boolean onInterceptTouchEvent( final MotionEvent event ) {
		return active && super.onInterceptTouchEvent( event );
	}

	@Override
	public boolean onTouchEvent( final MotionEvent event ) {
		return active && super.onTouchEvent( event );
	}
}
