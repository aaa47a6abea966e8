/*
 * Stand-in for the AndroidX AppCompatDelegate: the calls of AppCompatPreferenceActivity and the
 * fragments, done on the activity's framework Window and ActionBar.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class AppCompatDelegate
{
	private final Activity activity;

	private AppCompatDelegate(final Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Ignores the callback, which AndroidX's delegate keeps.
	 */
	public static AppCompatDelegate create(final Activity activity, final Object callback)
	{
		return new AppCompatDelegate(activity);
	}

	/** The action bar, or null when the window has none. */
	public ActionBar getSupportActionBar()
	{
		final android.app.ActionBar bar = activity.getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}

	public MenuInflater getMenuInflater()
	{
		return new MenuInflater(activity);
	}

	public void setContentView(final int layoutResID)
	{
		activity.getWindow().setContentView(layoutResID);
	}

	public void setContentView(final View view)
	{
		activity.getWindow().setContentView(view);
	}

	public void setContentView(final View view, final ViewGroup.LayoutParams params)
	{
		activity.getWindow().setContentView(view, params);
	}

	public void addContentView(final View view, final ViewGroup.LayoutParams params)
	{
		activity.getWindow().addContentView(view, params);
	}

	public void setTitle(final CharSequence title)
	{
		if (activity.getActionBar() != null)
		{
			activity.getActionBar().setTitle(title);
		}
	}

	public void invalidateOptionsMenu()
	{
		activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
	}

	/** Lifecycle calls the framework activity already handles itself. */
	public void installViewFactory()
	{
	}

	/**
	 * Empty here like the calls below, while AndroidX's delegate does its own setup in them; its
	 * installViewFactory also sets a LayoutInflater factory.
	 */
	public void onCreate(final Bundle savedInstanceState)
	{
	}

	public void onPostCreate(final Bundle savedInstanceState)
	{
	}

	public void onPostResume()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	public void onConfigurationChanged(final Configuration newConfig)
	{
	}
}
