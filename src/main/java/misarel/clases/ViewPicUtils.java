package misarel.clases;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom and pan of the classic reader's page. The page is drawn through the ImageView's matrix:
 * initPic fits a new page into the view, zoomIn and zoomOut scale it around the view's centre, a
 * one finger drag moves it and a pinch scales it around the fingers.
 */
public class ViewPicUtils implements View.OnTouchListener
{
	private static final float ZOOM_STEP = 1.25f;
	private final Activity _activity;
	private final ImageView _img;
	private final Matrix _matrix = new Matrix();
	private final ScaleGestureDetector _scaleDetector;
	private float _lastX, _lastY;
	
	public ViewPicUtils(Activity activity, ImageView img)
	{
		_activity = activity;
		_img = img;
		_img.setScaleType(ImageView.ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}
	
	/**
	 * Fits the whole page into the view and centres it. Before the first layout the screen size
	 * stands for the view's.
	 */
	public void initPic()
	{
		Drawable d = _img.getDrawable();
		_matrix.reset();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float w = _img.getWidth() > 0 ? _img.getWidth() : _activity.getResources().getDisplayMetrics().widthPixels;
			float h = _img.getHeight() > 0 ? _img.getHeight() : _activity.getResources().getDisplayMetrics().heightPixels;
			float s = Math.min(w / d.getIntrinsicWidth(), h / d.getIntrinsicHeight());
			_matrix.postScale(s, s);
			_matrix.postTranslate((w - d.getIntrinsicWidth() * s) / 2, (h - d.getIntrinsicHeight() * s) / 2);
		}
		_img.setImageMatrix(_matrix);
	}
	
	public void zoomIn()
	{
		scale(ZOOM_STEP, _img.getWidth() / 2f, _img.getHeight() / 2f);
	}
	
	public void zoomOut()
	{
		scale(1 / ZOOM_STEP, _img.getWidth() / 2f, _img.getHeight() / 2f);
	}
	
	private void scale(float factor, float x, float y)
	{
		_matrix.postScale(factor, factor, x, y);
		_img.setImageMatrix(_matrix);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		_scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_lastX = event.getX();
				_lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// a drag pans only with one finger down; two fingers are the pinch
				if (event.getPointerCount() == 1 && !_scaleDetector.isInProgress()) {
					_matrix.postTranslate(event.getX() - _lastX, event.getY() - _lastY);
					_img.setImageMatrix(_matrix);
				}
				_lastX = event.getX();
				_lastY = event.getY();
				break;
			default:
				break;
		}
		return true;
	}
}
