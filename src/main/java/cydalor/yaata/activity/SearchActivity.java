package cydalor.yaata.activity;

import android.graphics.Color;
import android.os.Bundle;

import cydalor.yaata.PrefNames;
import cydalor.yaata.ThemeHelper;
import cydalor.yaata.compose.SearchFragment;

/**
 * The message search screen: hosts SearchFragment under an action bar in the theme colour with
 * the up button shown.
 */
public class SearchActivity extends SafeUiActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		ThemeHelper.setupActionBar(this);
		ThemeHelper.setActionBarColor(this, Color.parseColor(PrefNames.getThemeColor(this)));
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction().add(android.R.id.content, SearchFragment.newInstance()).commit();
		}
	}
}
