package cydalor.yaata.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Holds the picture shown for a party that has no photo.
 */
public final class AvatarLoader
{
	private static AvatarLoader instance;

	/** A grey disc, shown until or instead of a contact's photo. */
	public final Bitmap placeholder;

	private AvatarLoader(final Context context)
	{
		final int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
		placeholder = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF9E9E9E);
		new Canvas(placeholder).drawCircle(size / 2f, size / 2f, size / 2f, paint);
	}

	public static synchronized AvatarLoader getInstance(final Context context)
	{
		if (instance == null)
		{
			instance = new AvatarLoader(context.getApplicationContext());
		}
		return instance;
	}
}
