/*
 * Loads and saves the message templates as a JSON string array under the key "templates" in the
 * preferences file of the same name; save replaces the whole stored list.
 */
package cydalor.yaata.data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The message templates, kept in order as one JSON array in the "templates" preferences file.
 */
public final class TemplateStore
{
	private static final String PREFS = "templates";

	public static ArrayList<String> load(final Context context)
	{
		final ArrayList<String> templates = new ArrayList<>();
		try
		{
			// With nothing saved yet the default "[]" yields an empty list; on malformed JSON the
			// exception is only printed and whatever was read before it is returned.
			final JSONArray array = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFS, "[]"));
			for (int i = 0; i < array.length(); i++)
			{
				templates.add(array.getString(i));
			}
		}
		catch (final JSONException e)
		{
			e.printStackTrace();
		}
		return templates;
	}

	public static void save(final Context context, final ArrayList<String> templates)
	{
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREFS, new JSONArray(templates).toString()).apply();
	}
}
