package cydalor.yaata;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

/**
 * The app's theme and bar colours, from the theme mode in PrefNames.
 */
public final class ThemeHelper
{
	/** The composer's kind of screen: it colours the status bar too. */
	public static final int COMPOSE_THEME = 1;

	/** The theme of the screen it is applied to, before its views are made. */
	public static void applyTheme(final Activity activity)
	{
		activity.setTheme(PrefNames.isLight(activity)
				? android.R.style.Theme_Material_Light_DarkActionBar
				: android.R.style.Theme_Material);
	}

	/** The theme of a kind of screen (COMPOSE_THEME). */
	public static void applyTheme(final Activity activity, final int kind)
	{
		applyTheme(activity);
		setWindowFlag(activity, kind == COMPOSE_THEME);
	}

	/** The AlertDialog theme that matches the theme mode. */
	public static int getDialogTheme(final Context context)
	{
		return PrefNames.isLight(context)
				? android.R.style.Theme_Material_Light_Dialog_Alert
				: android.R.style.Theme_Material_Dialog_Alert;
	}

	/** Shows the up arrow. */
	public static void setupActionBar(final Activity activity)
	{
		final ActionBar bar = activity.getActionBar();
		if (bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/** Colours the action bar and the status bar. */
	public static void setActionBarColor(final Activity activity, final int color)
	{
		final ActionBar bar = activity.getActionBar();
		if (bar != null)
		{
			bar.setBackgroundDrawable(new ColorDrawable(color));
		}
		activity.getWindow().setStatusBarColor(color);
	}

	public static void setSubtitle(final Activity activity, final String subtitle)
	{
		final ActionBar bar = activity.getActionBar();
		if (bar != null)
		{
			bar.setSubtitle(subtitle);
		}
	}

	/** Lets the window draw the system bars' backgrounds, so that their colour shows. */
	public static void setWindowFlag(final Activity activity, final boolean on)
	{
		if (on)
		{
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		else
		{
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
	}

	/** Hint text: the text colour half way to the background colour. */
	public static int getHintColor(final int backgroundColor, final int textColor)
	{
		return Color.rgb((Color.red(backgroundColor) + Color.red(textColor)) / 2,
				(Color.green(backgroundColor) + Color.green(textColor)) / 2,
				(Color.blue(backgroundColor) + Color.blue(textColor)) / 2);
	}

	public static Typeface getTypeface(final Context context)
	{
		return Typeface.DEFAULT;
	}
}
