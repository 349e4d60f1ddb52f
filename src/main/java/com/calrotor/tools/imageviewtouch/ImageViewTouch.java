package com.calrotor.tools.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch. The picture starts fitted to the view (scale 1); a pinch
 * scales it around the fingers, never below 1. The listener is told when a pinch starts and the
 * scale the picture has when it ends.
 */
public class ImageViewTouch extends ImageView {

	public interface OnPageScaleListener {
		void onScaleBegin( );
		void onScaleEnd( float scale );
	}

	private OnPageScaleListener listener;
	private float scale = 1f;
	private final ScaleGestureDetector detector;

	public ImageViewTouch( final Context context, final AttributeSet attrs ) {
		super( context, attrs );
		detector = new ScaleGestureDetector( context, new ScaleGestureDetector.SimpleOnScaleGestureListener( ) {
			@Override
			public boolean onScaleBegin( ScaleGestureDetector d ) {
				if ( listener != null ) listener.onScaleBegin( );
				return true;
			}

			@Override
			public boolean onScale( ScaleGestureDetector d ) {
				scale = Math.max( 1f, scale * d.getScaleFactor( ) );
				Matrix m = new Matrix( );
				if ( getDrawable( ) != null ) {
					m.setRectToRect( new RectF( 0, 0, getDrawable( ).getIntrinsicWidth( ), getDrawable( ).getIntrinsicHeight( ) ),
							new RectF( 0, 0, getWidth( ), getHeight( ) ), Matrix.ScaleToFit.CENTER );
				}
				m.postScale( scale, scale, d.getFocusX( ), d.getFocusY( ) );
				setScaleType( ScaleType.MATRIX );
				setImageMatrix( m );
				if ( scale == 1f ) setScaleType( ScaleType.FIT_CENTER );
				return true;
			}

			@Override
			public void onScaleEnd( ScaleGestureDetector d ) {
				if ( listener != null ) listener.onScaleEnd( scale );
			}
		} );
	}

	public void setOnScaleListener( final OnPageScaleListener listener ) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent( final MotionEvent event ) {
		detector.onTouchEvent( event );
		return true;
	}
}
