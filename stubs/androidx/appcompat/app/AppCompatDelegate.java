/*
 * Stand-in for the AndroidX AppCompatDelegate: the one-letter calls of AppCompatPreferenceActivity
 * and the fragments, done on the activity's framework Window and ActionBar.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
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

	public static AppCompatDelegate create(final Activity activity, final Object callback)
	{
		return new AppCompatDelegate(activity);
	}

	/** The action bar, or null when the window has none. */
	public ActionBar a()
	{
		final android.app.ActionBar bar = activity.getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}

	public MenuInflater b()
	{
		return new MenuInflater(activity);
	}

	public void c(final int layoutResID)
	{
		activity.getWindow().setContentView(layoutResID);
	}

	public void setContentView(final View view)
	{
		activity.getWindow().setContentView(view);
	}

	public void a(final View view, final ViewGroup.LayoutParams params)
	{
		activity.getWindow().setContentView(view, params);
	}

	public void b(final View view, final ViewGroup.LayoutParams params)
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

	public void i()
	{
		activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
	}

	/** Lifecycle calls the framework activity already handles itself. */
	public void l()
	{
	}

	public void c()
	{
	}

	public void d()
	{
	}

	public void g()
	{
	}

	public void f()
	{
	}

	public void j()
	{
	}

	public void onConfigurationChanged(final Configuration newConfig)
	{
	}
}
