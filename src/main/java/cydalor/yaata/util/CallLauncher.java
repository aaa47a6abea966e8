package cydalor.yaata.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens the dialer with a number.
 */
public final class CallLauncher
{
	/** Does nothing without a number or a dialer. */
	public static void call(final Context context, final String number)
	{
		if (TextUtils.isEmpty(number))
		{
			return;
		}
		try
		{
			context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
		}
		catch (final ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
