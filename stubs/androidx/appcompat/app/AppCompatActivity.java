/*
 * Stand-in for the AndroidX AppCompatActivity: a framework Activity whose getDelegate() gives the
 * AppCompatDelegate that the fragments reach the action bar through.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
	private AppCompatDelegate delegate;

	public AppCompatDelegate getDelegate()
	{
		if (delegate == null)
		{
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}
}
