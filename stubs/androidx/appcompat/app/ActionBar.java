/*
 * Stand-in for the AndroidX action bar that AppCompatDelegate.a() gives: the calls the app makes,
 * on the framework's ActionBar of the activity.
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

	/** Shows or hides the custom view. */
	public void b(final boolean showCustom)
	{
		bar.setDisplayShowCustomEnabled(showCustom);
	}

	/** Hides the title, so that the custom view has the bar. */
	public void b()
	{
		bar.setDisplayShowTitleEnabled(false);
	}

	/** Sets the custom view. */
	public void a(final View view)
	{
		bar.setCustomView(view);
	}

	/** The custom view. */
	public View c()
	{
		return bar.getCustomView();
	}
}
