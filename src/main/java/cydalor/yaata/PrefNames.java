package cydalor.yaata;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import cydalor.yaata.chat.ChatInfo;

/**
 * Names of the preference files and the look settings read from the default preferences.
 */
public final class PrefNames
{
	/** The preferences file of one phone's own settings. */
	public static String forPhone(final String phoneNumber)
	{
		return "phone_" + ChatInfo.normalizeAddress(phoneNumber);
	}

	/** 0 and 3 are the light modes, 1 and 2 the dark ones. */
	public static int getThemeMode(final Context context)
	{
		return Integer.parseInt(prefs(context).getString("pref_theme_mode", "0"));
	}

	/** The action bar's colour as "#RRGGBB". */
	public static String getThemeColor(final Context context)
	{
		return prefs(context).getString("pref_theme_color", "#273238");
	}

	public static int getBackgroundColor(final Context context)
	{
		return prefs(context).getInt("pref_background_color", isLight(context) ? Color.WHITE : 0xFF121212);
	}

	/** Black or white, whichever reads better on the given bar colour. */
	public static int getActionBarTextColor(final Context context, final int barColor)
	{
		return Color.luminance(barColor) > 0.5f ? Color.BLACK : Color.WHITE;
	}

	private static boolean isLight(final Context context)
	{
		final int mode = getThemeMode(context);
		return mode == 0 || mode == 3;
	}

	/** Writes every entry of the preferences file prefsName to fileName in the app's files. */
	public static boolean backupTemplates(final Context context, final String fileName, final String prefsName)
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), fileName))))
		{
			out.writeObject(new HashMap<>(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll()));
			return true;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/** Puts the string entries of a backup made by backupTemplates back into prefsName. */
	public static boolean restoreTemplates(final Context context, final String fileName, final String prefsName)
	{
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), fileName))))
		{
			final SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear();
			for (final Map.Entry<?, ?> entry : ((Map<?, ?>) in.readObject()).entrySet())
			{
				editor.putString((String) entry.getKey(), (String) entry.getValue());
			}
			return editor.commit();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private static SharedPreferences prefs(final Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
