/*
 * Lists one phone's settings and, on a tap, starts the matching screen with the same "phone"
 * extra. Row titles come from R.array.phone_settings_entries, and a row's position indexes SCREENS
 * directly, so the array and SCREENS must keep the same order and length.
 */
package cydalor.yaata.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lifeapps.android.sms.lifemessages.chats.R;

import cydalor.yaata.ThemeHelper;
import cydalor.yaata.chat.ChatLookup;

/**
 * One phone's settings: opens its autoforward and autoresponder screens ("phone" extra).
 */
public class SettingsActivity extends SafeUiActivity
{
	/** The screens, in the order of R.array.phone_settings_entries. */
	private static final Class<?>[] SCREENS = {AutoforwardActivity.class, AutoresponderActivity.class};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Set before super.onCreate and setContentView, so the window and list are built in it.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		final String phone = getIntent().getStringExtra("phone");
		ThemeHelper.setSubtitle(this, getString(R.string.subtitle_activity_settings_for) + " " + ChatLookup.get(this, phone).getDisplayName());
		final ListView list = new ListView(this);
		setContentView(list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.phone_settings_entries)));
		// Row 1, for example, opens AutoresponderActivity for the same phone.
		list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, SCREENS[position]).putExtra("phone", phone)));
	}
}
