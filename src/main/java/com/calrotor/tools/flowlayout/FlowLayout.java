/*
 * Places the visible children in rows from left to right. onMeasure and onLayout run the same
 * wrapping walk: a row breaks before any child that would pass the usable width, unless that child
 * is first on its row. onMeasure adds up the row heights for the total height and keeps the widest
 * row as the width. onLayout then places each child at the running x and y from its measured size,
 * so it depends on onMeasure having run first.
 */
package com.calrotor.tools.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in rows, wrapping to a new row when the next child does not
 * fit in the width left.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout( final Context context, final AttributeSet attrs ) {
		super( context, attrs );
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		// With an UNSPECIFIED width there is no limit, so nothing wraps and all children share one
		// row.
		final int maxWidth = MeasureSpec.getMode( widthMeasureSpec ) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE : MeasureSpec.getSize( widthMeasureSpec ) - getPaddingLeft( ) - getPaddingRight( );
		int x = 0, y = 0, rowHeight = 0, width = 0;
		for ( int i = 0; i < getChildCount( ); i++ ) {
			final View child = getChildAt( i );
			if ( child.getVisibility( ) == GONE ) continue;
			measureChild( child, widthMeasureSpec, heightMeasureSpec );
			// The x > 0 check keeps a child wider than the whole row at the start of a row rather
			// than leaving an empty row above it. With maxWidth 100 and widths 60 and 50, 60 + 50
			// > 100, so the second child starts a new row at y equal to the first row's height.
			if ( x > 0 && x + child.getMeasuredWidth( ) > maxWidth ) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth( );
			width = Math.max( width, x );
			rowHeight = Math.max( rowHeight, child.getMeasuredHeight( ) );
		}
		setMeasuredDimension( resolveSize( width + getPaddingLeft( ) + getPaddingRight( ), widthMeasureSpec ),
				resolveSize( y + rowHeight + getPaddingTop( ) + getPaddingBottom( ), heightMeasureSpec ) );
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		// This is the right edge of the usable area in the view's own coordinates, matching x,
		// which already includes the left padding.
		final int maxWidth = r - l - getPaddingRight( );
		int x = getPaddingLeft( ), y = getPaddingTop( ), rowHeight = 0;
		for ( int i = 0; i < getChildCount( ); i++ ) {
			final View child = getChildAt( i );
			if ( child.getVisibility( ) == GONE ) continue;
			if ( x > getPaddingLeft( ) && x + child.getMeasuredWidth( ) > maxWidth ) {
				x = getPaddingLeft( );
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout( x, y, x + child.getMeasuredWidth( ), y + child.getMeasuredHeight( ) );
			x += child.getMeasuredWidth( );
			rowHeight = Math.max( rowHeight, child.getMeasuredHeight( ) );
		}
	}
}
