package cydalor.yaata.threads;

import android.content.Context;

import java.util.ArrayList;

/**
 * The suppressed (blocked) numbers of the "suppressed_numbers" preference. They are loaded as the
 * ids of their threads, so that a thread can be checked against them.
 */
public final class SuppressedNumbers
{
	public static ArrayList<String> load(final Context context)
	{
		return PrefList.readAsThreads(context, "suppressed_numbers");
	}

	public static boolean contains(final ArrayList<String> suppressed, final String threadId)
	{
		return suppressed.contains(threadId);
	}
}
