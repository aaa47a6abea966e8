/*
 * Stand-in for the AndroidX action bar that AppCompatDelegate.getSupportActionBar() gives: the
 * calls the app makes, on the framework's ActionBar of the activity.
 */
package androidx.appcompat.app;

import android.view.View;

public class ActionBar
{
	private final android.app.ActionBar bar;

	ActionBar(final android.app.ActionBar bar)
	{
		this.bar = bar;
	}

	public void setDisplayShowCustomEnabled(final boolean showCustom)
	{
		bar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setDisplayShowTitleEnabled(final boolean showTitle)
	{
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setCustomView(final View view)
	{
		bar.setCustomView(view);
	}

	public View getCustomView()
	{
		return bar.getCustomView();
	}
}
