package cydalor.yaata.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.text.TextUtils;

import java.io.InputStream;

/**
 * Pictures for contacts and attachments.
 */
public final class BitmapUtils
{
	/** The picture that a content URI serves, or null when it serves none. */
	public static Bitmap loadBitmap(final Context context, final Uri uri)
	{
		try (InputStream in = context.getContentResolver().openInputStream(uri))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (final Exception e)
		{
			return null;
		}
	}

	/**
	 * A square picture for a party without a photo: a colour taken from the number, with the
	 * first letter of the name (or a "#") in white. Large is 96dp, else 48dp; round cuts it to a
	 * circle.
	 */
	public static Bitmap createAvatar(final Context context, final String name, final String number, final boolean round, final boolean large)
	{
		final int size = Math.round((large ? 96 : 48) * context.getResources().getDisplayMetrics().density);
		final Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(avatar);
		final float[] hsv = {Math.abs(String.valueOf(number).hashCode()) % 360, 0.5f, 0.7f};
		canvas.drawColor(Color.HSVToColor(hsv));
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(size / 2f);
		paint.setTextAlign(Paint.Align.CENTER);
		final String letter = TextUtils.isEmpty(name) || !Character.isLetter(name.charAt(0)) ? "#" : name.substring(0, 1).toUpperCase();
		canvas.drawText(letter, size / 2f, (size - paint.descent() - paint.ascent()) / 2f, paint);
		return round ? roundBitmap(avatar) : avatar;
	}

	/** The largest centred circle of a picture, transparent outside. */
	public static Bitmap roundBitmap(final Bitmap bitmap)
	{
		final int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		final Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size),
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return round;
	}
}
