package cydalor.yaata.threads;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

import cydalor.yaata.DraftStore;

/**
 * A list kept in the default SharedPreferences as one string, an entry a line.
 */
final class PrefList
{
	static ArrayList<String> read(final Context context, final String key)
	{
		final ArrayList<String> list = new ArrayList<>(Arrays.asList(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "").split("\n")));
		list.remove("");
		return list;
	}

	/** The stored numbers (each entry comma-separated), each replaced by the id of its thread when it has one. */
	static ArrayList<String> readAsThreads(final Context context, final String key)
	{
		final ArrayList<String> list = read(context, key);
		for (int i = 0; i < list.size(); i++)
		{
			final String threadId = DraftStore.getThreadIdForAddress(context, list.get(i));
			if (threadId != null)
			{
				list.set(i, threadId);
			}
		}
		return list;
	}
}
