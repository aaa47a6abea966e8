package cydalor.yaata;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lifeapps.android.sms.lifemessages.chats.R;

/**
 * The autoresponder's time window: a sender is answered at most once within it.
 */
public final class ResponseWindowUtils
{
	/** The stored window in minutes (60 when unset), as text such as "60 min". */
	public static String getTimeWindow(final Context context)
	{
		int minutes;
		try
		{
			minutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_autoresponder_respond_time_window", "60").trim());
		}
		catch (final NumberFormatException e)
		{
			minutes = 60;
		}
		return context.getString(R.string.time_window_minutes, minutes);
	}
}
