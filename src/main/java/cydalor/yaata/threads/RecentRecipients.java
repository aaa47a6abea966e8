package cydalor.yaata.threads;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;

import cydalor.yaata.chat.ChatInfo;

/**
 * The numbers last sent to, newest first, kept in the "recent_recipients" preference.
 */
public final class RecentRecipients
{
	private static final String KEY = "recent_recipients";
	private static final int MAX = 10;

	/** The recent recipients, newest first: the thread id of each one that has a thread, else its numbers. */
	public static ArrayList<String> load(final Context context)
	{
		return PrefList.readAsThreads(context, KEY);
	}

	/** Puts phone (comma-separated numbers) first, dropping its older entry and those past MAX. */
	public static synchronized void add(final Context context, final String phone)
	{
		final String entry = ChatInfo.normalizeAddress(phone);
		final ArrayList<String> list = PrefList.read(context, KEY);
		list.remove(entry);
		list.add(0, entry);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(KEY, TextUtils.join("\n", list.subList(0, Math.min(MAX, list.size())))).apply();
	}
}
