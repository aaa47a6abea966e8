package cydalor.yaata;

/**
 * The app's log, under one tag.
 */
public final class Log
{
	private static final String TAG = "yaata";

	public static void info(final String message)
	{
		android.util.Log.i(TAG, message);
	}

	public static void debug(final String message)
	{
		android.util.Log.d(TAG, message);
	}
}
