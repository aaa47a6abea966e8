package cydalor.yaata.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import cydalor.yaata.PrefNames;

/**
 * The look of message bubbles.
 */
public final class BubbleStyle
{
	/**
	 * A rounded bubble in the given colour (null: the accent colour for an outgoing message, the
	 * background colour for an incoming one), edged in a darker shade.
	 */
	public static Drawable createBackground(final Context context, final Integer color, final boolean outgoing)
	{
		final int fill = color != null ? color : outgoing ? PrefNames.getAccentColor(context) : PrefNames.getBackgroundColor(context);
		final float density = context.getResources().getDisplayMetrics().density;
		final GradientDrawable bubble = new GradientDrawable();
		bubble.setColor(fillShade(fill, 0.8f));
		bubble.setCornerRadius(12 * density);
		bubble.setStroke(Math.round(density), strokeShade(fill, 0.8f));
		return bubble;
	}

	/** The colour darkened: each channel times factor. */
	public static int strokeShade(final int color, final float factor)
	{
		return Color.argb(Color.alpha(color), Math.round(Color.red(color) * factor), Math.round(Color.green(color) * factor), Math.round(Color.blue(color) * factor));
	}

	/** The colour lightened: each channel moved (1 - factor) of the way to white. */
	public static int fillShade(final int color, final float factor)
	{
		return Color.argb(Color.alpha(color), lighten(Color.red(color), factor), lighten(Color.green(color), factor), lighten(Color.blue(color), factor));
	}

	private static int lighten(final int channel, final float factor)
	{
		return Math.round(channel + (255 - channel) * (1 - factor));
	}
}
