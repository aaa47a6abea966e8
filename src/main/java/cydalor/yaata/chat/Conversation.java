package cydalor.yaata.chat;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * A thread and its recipients. For several recipients the address holds their numbers and the
 * name their names, each comma-separated.
 */
public class Conversation extends ChatInfo
{
	public long threadId;

	/** Drops this copy from the cache, so the next load reads the provider again. */
	public void invalidate()
	{
		ContactResolver.getInstance().cache.remove(Long.toString(threadId), this);
	}

	public boolean isGroup()
	{
		return address != null && address.contains(",");
	}

	/** True when this thread's chathead stays open after its messages are read. */
	public boolean isChatheadPermanent(final Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("chathead_permanent_" + threadId, false);
	}
}
