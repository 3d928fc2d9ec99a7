package com.Utility.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageTouchView extends ImageView {

	// these PointF objects are used to record the point(s) the user is touching

	private PointF startPoint = new PointF();

	// these matrices will be used to scale points of the image

	private Matrix matrix = new Matrix();

	private Matrix savedMatrix = new Matrix();

	// we can be in one of these 3 states

	static final int NONE = 0;

	static final int DRAG = 1;

	static final int ZOOM = 2;

	private int mode = NONE;

	// remember some things for zooming

	private PointF mid;

	private float oldDist = 0f;

	public ImageTouchView(Context context) {

		super(context);

	}

	public ImageTouchView(Context context, AttributeSet attrs) {

		super(context, attrs);

	}

	/**
	 * Masking with ACTION_MASK strips the pointer index, so second-finger down and up events match
	 * the cases below.
	 */
	@Override

	public boolean onTouchEvent(MotionEvent rawEvent) {

		// handle touch events here

		switch (rawEvent.getAction() & MotionEvent.ACTION_MASK)

		{

		case MotionEvent.ACTION_DOWN:

			mode = DRAG;

			// Snapshot of the image matrix. Each move rebuilds from it, so transforms never pile
			// up event after event.
			savedMatrix.set(getImageMatrix());

			startPoint.set(rawEvent.getX(), rawEvent.getY());

			break;

		case MotionEvent.ACTION_MOVE:

			if (mode == DRAG) {

				float dx = rawEvent.getX() - startPoint.x;

				float dy = rawEvent.getY() - startPoint.y;

				// Starting from the snapshot makes dx and dy the total offset since the press, not
				// a per-event delta.
				matrix.set(savedMatrix);

				matrix.postTranslate(dx, dy);

			} else if (mode == ZOOM) {

				float newDist = spacing(rawEvent);

				// Fingers within 10 px are skipped to avoid extreme ratios. Example: oldDist 100
				// and newDist 150 gives scale 1.5 around mid.
				if (newDist > 10f) {

					float scale = newDist / oldDist;

					matrix.set(savedMatrix);

					matrix.postScale(scale, scale, mid.x, mid.y);

				}

			}

			break;

		// Falls through on purpose, and both cases end the gesture. Lifting one of two fingers
		// stops zooming and does not resume dragging.
		case MotionEvent.ACTION_UP:

			mode = NONE;

		case MotionEvent.ACTION_POINTER_UP:

			mode = NONE;

			break;

		case MotionEvent.ACTION_POINTER_DOWN:

			oldDist = spacing(rawEvent);

			// A second finger within 10 px of the first starts no zoom: it would have no midpoint
			// and an extreme ratio.
			if (oldDist > 10f) {

				mode = ZOOM;

				mid = midPoint(rawEvent);

				savedMatrix.set(getImageMatrix());

			}

			break;

		}

		this.setImageMatrix(matrix);

		// Consuming the event keeps the later move and up events coming to this view.
		return true;

	}

	// determine the space between the first two fingers

	private static float spacing(MotionEvent rawEvent) {

		// Valid only while at least two pointers are down, which is the ZOOM case.
		float x = rawEvent.getX(1) - rawEvent.getX(0);

		float y = rawEvent.getY(1) - rawEvent.getY(0);
		return FloatMath.sqrt(x * x + y * y);
	
	}

	// calculate the mid point of the first two fingers

	private static PointF midPoint(MotionEvent rawEvent) {

		float x = rawEvent.getX(1) + rawEvent.getX(0);

		float y = rawEvent.getY(1) + rawEvent.getY(0);

		// Example: fingers at (0,0) and (100,40) give a midpoint of (50,20).
		return new PointF(x / 2, y / 2);

	}

}
