/*
 * Shows a bitmap that can be pinch-zoomed and, once zoomed in, dragged, all by editing one image
 * Matrix. onMeasure fits the bitmap centred in the view and records its on-screen size and
 * centring offsets. The ScaleGestureDetector listener scales the matrix between minScale and
 * maxScale, and the touch listener pans it; both clamp the translation to the range -minTransX..0
 * and -minTransY..0. setImageBitmap must run before layout, because onMeasure divides by the
 * bitmap size it records.
 */
package am.ena.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {

	static final int MODE_NONE = 0;
	static final int MODE_DRAG = 1;
	static final int MODE_ZOOM = 2;
	static final int MODE_FLING = 3;

	/**
	 * imageWidth and imageHeight are the fitted image size at currentScale 1. minTransX and
	 * minTransY are how far the matrix may translate into negative values before the far edge of
	 * the scaled image passes the view edge.
	 */
	float viewWidth, viewHeight, imageWidth, imageHeight, bitmapWidth, bitmapHeight, minTransX, minTransY;
	float  offsetX, offsetY;

	Matrix matrix = new Matrix();
	float[] matrixValues;
	int mode = MODE_NONE;
	PointF lastTouch = new PointF();
	PointF startTouch = new PointF();
	float minScale = 1f;
	float maxScale = 4f;
	float currentScale = 1f;
	ScaleGestureDetector scaleDetector;
	Context context;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		super.setClickable(true);
		this.context = context;
		scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());

		matrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Fed first, so onScale has already changed the matrix before its translation is
				// read below.
				scaleDetector.onTouchEvent(event);
				matrix.getValues(matrixValues);
				float x = matrixValues[Matrix.MTRANS_X];
				float y = matrixValues[Matrix.MTRANS_Y];
				PointF currentTouch = new PointF(event.getX(), event.getY());

				switch(event.getActionMasked()) {

				case MotionEvent.ACTION_POINTER_DOWN:
					lastTouch.set(event.getX(), event.getY());
					startTouch.set(lastTouch);
					mode = MODE_ZOOM;
					break;

				case MotionEvent.ACTION_DOWN:
					lastTouch.set(event.getX(), event.getY());
					startTouch.set(lastTouch);
					mode = MODE_DRAG;
					break;


				case MotionEvent.ACTION_MOVE:
					// A one-finger drag pans only when zoomed beyond minScale; at the fitted size
					// the image stays put.
					if (mode == MODE_ZOOM || (mode == MODE_DRAG && currentScale > minScale)) {

						float deltaX = currentTouch.x - lastTouch.x;
						float deltaY = currentTouch.y - lastTouch.y;
						float scaledWidth = (Math.round(imageWidth * currentScale));
						float scaledHeight = (Math.round(imageHeight * currentScale));

						// keep the image edges inside the view while dragging
						if (scaledWidth < viewWidth) {
							// When the scaled image is narrower than the view, only vertical
							// movement is allowed, clamped so that y stays within -minTransY..0;
							// the next branch does the same for a short image on the x axis.
							deltaX = 0;
							if (y + deltaY > 0)
								deltaY = -y;
							else if (y + deltaY < -minTransY)
								deltaY = -(y + minTransY);
						} else if (scaledHeight < viewHeight) {
							deltaY = 0;
							if (x + deltaX > 0)
								deltaX = -x;
							else if (x + deltaX < -minTransX)
								deltaX = -(x + minTransX);
						} else {
							// Each axis is clamped the same way. With minTransX 600, x at -550 and
							// a drag of -100, the delta becomes -50 and x stops at -600.
							if (x + deltaX > 0)
								deltaX = -x;
							else if (x + deltaX < -minTransX)
								deltaX = -(x + minTransX);

							if (y + deltaY > 0)
								deltaY = -y;
							else if (y + deltaY < -minTransY)
								deltaY = -(y + minTransY);
						}

						matrix.postTranslate(deltaX, deltaY);
						lastTouch.set(currentTouch.x, currentTouch.y);
					}


					break;

				case MotionEvent.ACTION_UP:
					mode = MODE_NONE;
					int xDiff = (int)Math.abs(currentTouch.x - startTouch.x);
					int yDiff = (int)Math.abs(currentTouch.y - startTouch.y);
					// A release within 3 pixels of the press on both axes counts as a tap and
					// fires performClick, which the constructor enabled with setClickable.
					if (xDiff < 3 && yDiff < 3) {
						performClick();
					}
					break;

				case MotionEvent.ACTION_POINTER_UP:
					mode = MODE_NONE;
					break;
				}

				setImageMatrix(matrix);
				invalidate();

				return true;
			}

		});

	}

	private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			float scaleFactor = detector.getScaleFactor();
			float origScale = currentScale;

			// Clamps currentScale to minScale..maxScale and shrinks scaleFactor so the matrix
			// lands exactly on the limit. At 3.5 with a factor of 1.5, the result 5.25 is cut to 4
			// and the factor becomes 4/3.5, about 1.14.
			currentScale *= scaleFactor;

			if (currentScale > maxScale) {
				currentScale = maxScale;
				scaleFactor = maxScale / origScale;
			} else if (currentScale < minScale) {
				currentScale = minScale;
				scaleFactor = minScale / origScale;
			}

			// Recomputed for the new scale. For a view 1000 wide with offsetX 100 at scale 2: 2000
			// - 1000 - 400 = 600, the width that overflows the view.
			minTransX = viewWidth * currentScale - viewWidth - 2 * offsetX * currentScale;
			minTransY = viewHeight * currentScale - viewHeight - 2 * offsetY * currentScale;

			// While the scaled image still fits the view in either direction, it scales about the
			// view centre so it stays centred; otherwise it scales about the pinch focus.
			if (imageWidth * currentScale <= viewWidth || imageHeight * currentScale <= viewHeight) {

				matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);

				if (scaleFactor < 1) {
					matrix.getValues(matrixValues);
					float x = matrixValues[Matrix.MTRANS_X];
					float y = matrixValues[Matrix.MTRANS_Y];

					if (scaleFactor < 1) {

						if (Math.round(imageWidth * currentScale)  < viewWidth) {
							if (y < -minTransY)
								matrix.postTranslate(0, -(y + minTransY));
							else if (y > 0)
								matrix.postTranslate(0, -y);
						}

						else {
							if (x < -minTransX)
								matrix.postTranslate(-(x + minTransX), 0);
							else if (x > 0)
								matrix.postTranslate(-x, 0);
						}
					}
				}
			}

			else {

				matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
				matrix.getValues(matrixValues);
				float x = matrixValues[Matrix.MTRANS_X];
				float y = matrixValues[Matrix.MTRANS_Y];

				// Shrinking can open a gap at an edge, so the translation is pulled back into
				// range on both axes.
				if (scaleFactor < 1) {
					if (x < -minTransX)
						matrix.postTranslate(-(x + minTransX), 0);
					else if (x > 0)
						matrix.postTranslate(-x, 0);
					if (y < -minTransY)
						matrix.postTranslate(0, -(y + minTransY));
					else if (y > 0)
						matrix.postTranslate(0, -y);
				}
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = MODE_ZOOM;

			return true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Every layout pass refits the bitmap and resets currentScale to 1, which discards any
		// zoom.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		float scale;
		// Fit scale: a 1000x800 view and a 500x500 bitmap give min(2, 1.6) = 1.6, an 800x800
		// image.
		scale = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);
		currentScale = 1f;

		offsetY = viewHeight - (scale * bitmapHeight);
		// Half the leftover space centres the image: (1000 - 800) / 2 = 100 horizontally and 0
		// vertically in that example.
		offsetX = viewWidth - (scale * bitmapWidth);
		offsetX /= 2;
		offsetY /= 2;
		matrix.postTranslate(offsetX, offsetY);

		imageWidth = viewWidth - 2*offsetX;
		imageHeight = viewHeight - 2*offsetY;
		minTransX = viewWidth * currentScale - viewWidth  - 2 * offsetX * currentScale;
		minTransY = viewHeight * currentScale - viewHeight - 2 * offsetY * currentScale;

		setImageMatrix(matrix);
	}


	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
	}


	public void setMaxZoom(float maxZoom) {
		maxScale = maxZoom;
	}
}
