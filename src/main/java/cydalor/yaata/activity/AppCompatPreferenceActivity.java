/*
 * Lets a preference-screen activity use AppCompat features by lazily creating one
 * AppCompatDelegate and forwarding lifecycle callbacks, content-view calls, menu inflation, title
 * changes and configuration changes to it. runIfActive posts a task to the UI thread only while
 * the activity is neither flagged destroyed by onDestroy nor reported destroyed or finishing by
 * the framework.
 */
package cydalor.yaata.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * {@link PreferenceActivity} that forwards its lifecycle and content calls to an
 * {@link AppCompatDelegate}.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

	private AppCompatDelegate delegate;

	public final void runIfActive(Runnable task) {
		// The check happens once, at posting time; a task already posted before onDestroy still
		// runs later.
		if (!destroyed && !(isDestroyed() | isFinishing())) {
			runOnUiThread(task);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory is installed and the delegate created before super.onCreate, so views
		// the superclass inflates already go through AppCompat.
		getAppCompatDelegate().installViewFactory();
		getAppCompatDelegate().onCreate(savedInstanceState);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getAppCompatDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getAppCompatDelegate().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID) {
		getAppCompatDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getAppCompatDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getAppCompatDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getAppCompatDelegate().addContentView(view, params);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getAppCompatDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getAppCompatDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getAppCompatDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getAppCompatDelegate().onStop();
	}

	private boolean destroyed;

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy, so runIfActive refuses new tasks during the rest of
		// teardown.
		this.destroyed = true;

		super.onDestroy();
		getAppCompatDelegate().onDestroy();
	}

	@Override
	public void invalidateOptionsMenu() {
		getAppCompatDelegate().invalidateOptionsMenu();
	}

	/**
	 * Every forwarding method calls this, so the delegate is created on first use, which is the
	 * onCreate call above, and the same instance is kept afterwards.
	 */
	public final AppCompatDelegate getAppCompatDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

}
