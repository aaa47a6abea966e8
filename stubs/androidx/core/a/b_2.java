/*
 * Stand-in for AndroidX ContextCompat under its short name: starting a service in the foreground.
 */
package androidx.core.a;

import android.content.Context;
import android.content.Intent;

public final class b_2
{
	private b_2()
	{
	}

	/** Starts the service that the intent names as a foreground service. */
	public static void a(final Context context, final Intent intent)
	{
		context.startForegroundService(intent);
	}
}
