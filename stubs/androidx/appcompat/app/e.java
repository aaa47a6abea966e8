/*
 * Stand-in for the AndroidX AppCompat activity under its short name: a framework Activity whose
 * g() gives the AppCompatDelegate that the fragments reach the action bar through.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class e extends Activity
{
	private AppCompatDelegate delegate;

	public AppCompatDelegate g()
	{
		if (delegate == null)
		{
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}
}
