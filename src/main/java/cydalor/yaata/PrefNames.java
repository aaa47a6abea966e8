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

	/** The SimpleDateFormat pattern that message dates are shown in. */
	public static String getDateFormat(final Context context)
	{
		return prefs(context).getString("pref_date_format", "dd.MM.yy HH:mm");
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

	public static int getDialogBackgroundColor(final Context context)
	{
		return isLight(context) ? Color.WHITE : 0xFF303030;
	}

	/** Buttons and marks that stand out. */
	public static int getAccentColor(final Context context)
	{
		return prefs(context).getInt("pref_accent_color", 0xFF1E88E5);
	}

	/** What a swipe up on the send button does: 0 nothing, 1 send at once and leave, 2 ask. */
	public static int getSwipeSendMode(final Context context)
	{
		return Integer.parseInt(prefs(context).getString("pref_swipe_send", "0"));
	}

	/** What a long press on the send button does: 0 nothing, 1 send at once and leave, 2 ask. */
	public static int getLongPressSendMode(final Context context)
	{
		return Integer.parseInt(prefs(context).getString("pref_long_press_send", "0"));
	}

	/** What Enter does in the message editor: 2 sends, anything else starts a new line. */
	public static int getEnterKeyMode(final Context context)
	{
		return Integer.parseInt(prefs(context).getString("pref_enter_key", "1"));
	}

	/** Milliseconds a message waits, cancelable, before it goes; 0 sends at once. */
	public static int getSendDelay(final Context context)
	{
		return Integer.parseInt(prefs(context).getString("pref_send_delay", "0"));
	}

	public static boolean hideKeyboardAfterSend(final Context context)
	{
		return prefs(context).getBoolean("pref_hide_keyboard_after_send", true);
	}

	/** Message text size in sp: the chat's own setting, else the app's (null: the app's). */
	public static float getFontSize(final Context context, final ChatInfo chat)
	{
		return Float.parseFloat(chatPrefs(context, chat).getString("pref_font_size", prefs(context).getString("pref_font_size", "16")));
	}

	/** Message text colour: the chat's own setting, else the app's (null: the app's). */
	public static int getFontColor(final Context context, final ChatInfo chat)
	{
		return chatPrefs(context, chat).getInt("pref_font_color", prefs(context).getInt("pref_font_color", isLight(context) ? Color.BLACK : Color.WHITE));
	}

	/**
	 * The text added under a message to the comma-separated addresses: a single recipient's own
	 * signature, else the app's; "" for none.
	 */
	public static String getSignature(final Context context, final String addressCsv)
	{
		final String common = prefs(context).getString("pref_signature", "");
		if (addressCsv == null || addressCsv.contains(","))
		{
			return common;
		}
		return context.getSharedPreferences(forPhone(addressCsv), Context.MODE_PRIVATE).getString("pref_signature", common);
	}

	private static SharedPreferences chatPrefs(final Context context, final ChatInfo chat)
	{
		return chat == null ? prefs(context) : context.getSharedPreferences(forPhone(chat.address), Context.MODE_PRIVATE);
	}

	/** Theme modes 0 and 3 are the light ones. */
	static boolean isLight(final Context context)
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
