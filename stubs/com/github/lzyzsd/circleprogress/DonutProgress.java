/*
 * Stand-in for the circle-progress library's DonutProgress: a view that draws a filled disc with a
 * ring around it, the finished part of the ring as an arc from the top, and the percentage in the
 * middle, from what its setters were given.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DonutProgress extends View
{
	private final Paint finished = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unfinished = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inner = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();
	private int max = 100;
	private int progress;

	public DonutProgress(final Context context)
	{
		this(context, null);
	}

	public DonutProgress(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		finished.setStyle(Paint.Style.STROKE);
		unfinished.setStyle(Paint.Style.STROKE);
		text.setTextAlign(Paint.Align.CENTER);
		text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics()));
	}

	public void setFinishedStrokeColor(final int color)
	{
		finished.setColor(color);
		invalidate();
	}

	public void setUnfinishedStrokeColor(final int color)
	{
		unfinished.setColor(color);
		invalidate();
	}

	public void setFinishedStrokeWidth(final float width)
	{
		finished.setStrokeWidth(width);
		invalidate();
	}

	public void setUnfinishedStrokeWidth(final float width)
	{
		unfinished.setStrokeWidth(width);
		invalidate();
	}

	public void setTextColor(final int color)
	{
		text.setColor(color);
		invalidate();
	}

	public void setInnerBackgroundColor(final int color)
	{
		inner.setColor(color);
		invalidate();
	}

	/** Progress that fills the ring; ignored unless above 0. */
	public void setMax(final int max)
	{
		if (max > 0)
		{
			this.max = max;
			invalidate();
		}
	}

	/** Progress, kept between 0 and max. */
	public void setProgress(final int progress)
	{
		this.progress = Math.max(0, Math.min(progress, max));
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		final float stroke = Math.max(finished.getStrokeWidth(), unfinished.getStrokeWidth());
		ring.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		final float sweep = 360f * progress / max;

		canvas.drawOval(ring, inner);
		canvas.drawArc(ring, -90 + sweep, 360 - sweep, false, unfinished);
		canvas.drawArc(ring, -90, sweep, false, finished);
		canvas.drawText(progress * 100 / max + "%", getWidth() / 2f,
			(getHeight() - text.descent() - text.ascent()) / 2, text);
	}
}
