/*
 * Stand-in for AndroidX ContextCompat: starting a service in the foreground.
 */
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat
{
	private ContextCompat()
	{
	}

	/** Starts the service that the intent names as a foreground service. */
	public static void startForegroundService(final Context context, final Intent intent)
	{
		context.startForegroundService(intent);
	}
}
