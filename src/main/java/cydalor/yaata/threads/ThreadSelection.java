package cydalor.yaata.threads;

import android.content.Context;
import android.provider.Telephony;

/**
 * Which of the telephony provider's threads are listed.
 */
public final class ThreadSelection
{
	/** The threads that hold messages; a thread made for a recipient without any is left out. */
	public static String getSelection(final Context context)
	{
		return Telephony.Threads.MESSAGE_COUNT + " > 0";
	}
}
