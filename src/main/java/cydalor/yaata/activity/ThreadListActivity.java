package cydalor.yaata.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lifeapps.android.sms.lifemessages.chats.R;

import cydalor.yaata.ThemeHelper;

/**
 * The launcher: a list of the app's screens. A screen that answers "restartdrawer" = true has
 * changed settings, and the list is built again.
 */
public class ThreadListActivity extends SafeUiActivity
{
	/** The screens, in the order of R.array.launcher_entries. */
	private static final Class<?>[] SCREENS = {TemplatesActivity.class, AutoforwardActivity.class, AutoresponderActivity.class, ThreadActivity.class, SearchActivity.class};

	private ListView list;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		setContentView(list);
		buildList();
		list.setOnItemClickListener((parent, view, position, id) -> startActivityForResult(new Intent(this, SCREENS[position]), position));
	}

	private void buildList()
	{
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.launcher_entries)));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.getBooleanExtra("restartdrawer", false))
		{
			buildList();
		}
	}
}
