package cydalor.yaata.threads;

import android.content.Context;

import java.util.ArrayList;

/**
 * The threads hidden from the lists: their ids, as the "hidden_threads" preference holds them.
 */
public final class HiddenThreads
{
	public static ArrayList<String> load(final Context context)
	{
		return PrefList.read(context, "hidden_threads");
	}

	public static boolean contains(final ArrayList<String> hidden, final String threadId)
	{
		return hidden.contains(threadId);
	}
}
