package cydalor.yaata.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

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
}
