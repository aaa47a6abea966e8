package cydalor.yaata.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Tells a fling over a view as a swipe in one of four directions, and leaves the touch to the
 * view (its clicks and long presses, a list's scrolling).
 */
public final class SwipeTouchListener implements View.OnTouchListener
{
	/** Told which way the finger swiped. */
	public interface SwipeCallbacks
	{
		void onSwipeLeft();

		void onSwipeRight();

		void onSwipeUp();

		void onSwipeDown();
	}

	private static final int MIN_DISTANCE = 100;
	private static final int MIN_VELOCITY = 100;

	private final ListView list;
	private final SwipeCallbacks callbacks;
	private GestureDetector detector;

	/** list: the list the listener is set on, or null for another view. */
	public SwipeTouchListener(final ListView list, final SwipeCallbacks callbacks)
	{
		this.list = list;
		this.callbacks = callbacks;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		if (detector == null)
		{
			detector = new GestureDetector((list != null ? list : v).getContext(), new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onFling(final MotionEvent down, final MotionEvent up, final float velocityX, final float velocityY)
				{
					return down != null && onSwipe(up.getX() - down.getX(), up.getY() - down.getY(), velocityX, velocityY);
				}
			});
		}
		detector.onTouchEvent(event);
		return false;
	}

	private boolean onSwipe(final float dx, final float dy, final float velocityX, final float velocityY)
	{
		if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > MIN_DISTANCE && Math.abs(velocityX) > MIN_VELOCITY)
		{
			if (dx > 0)
				callbacks.onSwipeRight();
			else
				callbacks.onSwipeLeft();
			return true;
		}
		if (Math.abs(dy) > MIN_DISTANCE && Math.abs(velocityY) > MIN_VELOCITY)
		{
			if (dy > 0)
				callbacks.onSwipeDown();
			else
				callbacks.onSwipeUp();
			return true;
		}
		return false;
	}
}
