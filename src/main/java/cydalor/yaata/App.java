package cydalor.yaata;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The app's background thread, which has a Looper so that listeners can be created on it.
 */
public final class App
{
	private static Handler handler;

	/** A Handler on the background thread, started on first use. */
	public static synchronized Handler getHandler(final Context context)
	{
		if (handler == null || !handler.getLooper().getThread().isAlive())
		{
			final HandlerThread thread = new HandlerThread("App");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		return handler;
	}
}
