package cydalor.yaata.autoforward;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The switches of autoforward and the autoresponder, kept in the default preferences under the keys
 * of their settings screens.
 */
public final class AutoforwardSettings
{
	public static void setEnabled(final Context context, final boolean enabled)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_autoforward_enabled", enabled).apply();
	}

	public static void setAutoresponderEnabled(final Context context, final boolean enabled)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_autoresponder_enabled", enabled).apply();
	}
}
