package cydalor.yaata.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lifeapps.android.sms.lifemessages.chats.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cydalor.yaata.DraftStore;
import cydalor.yaata.PrefNames;
import cydalor.yaata.ThemeHelper;
import cydalor.yaata.compose.NewThreadFragment;

/**
 * A thread's screen: the composer, for the thread THREAD_ID or the numbers PHONE_NR (neither: a
 * new message), with SUBJECT, SMS_BODY and a file (URI, MIME_TYPE) put in. Text or a file shared
 * to the app (ACTION_SEND: EXTRA_TEXT, EXTRA_STREAM with its type) is put in the same way.
 * Given THREAD_ID, the thread's messages are listed above the composer, scrolled to the row
 * SCROLL_TO_ID (below 0: the newest); SHOW_KEYBOARD opens the keyboard with the screen.
 */
public class ThreadActivity extends SafeUiActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		ThemeHelper.setupActionBar(this);
		final Intent in = getIntent();
		final String threadId = in.getStringExtra("THREAD_ID");
		if (threadId != null)
		{
			setContentView(R.layout.activity_thread);
			showMessages(threadId, in.getIntExtra("SCROLL_TO_ID", -1));
		}
		if (savedInstanceState != null)
		{
			return;
		}
		String body = in.getStringExtra("SMS_BODY");
		String uri = in.getStringExtra("URI");
		String type = in.getStringExtra("MIME_TYPE");
		if (Intent.ACTION_SEND.equals(in.getAction()))
		{
			if (in.hasExtra(Intent.EXTRA_TEXT))
			{
				body = in.getStringExtra(Intent.EXTRA_TEXT);
			}
			final Uri stream = in.getParcelableExtra(Intent.EXTRA_STREAM);
			if (stream != null)
			{
				uri = stream.toString();
				type = in.getType();
			}
		}
		getFragmentManager().beginTransaction().add(threadId == null ? android.R.id.content : R.id.composer, NewThreadFragment.newInstance(threadId, in.getStringExtra("PHONE_NR"),
				in.getStringExtra("SUBJECT"), body, null, uri, type, in.getBooleanExtra("WINDOWED", false))).commit();
	}

	/** The composer's view, made in onStart, keeps the keyboard hidden: SHOW_KEYBOARD opens it after. */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("SHOW_KEYBOARD", false))
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/** Lists the thread's messages oldest first, as SearchFragment counts them, at position (below 0: the newest). */
	private void showMessages(final String threadId, final int position)
	{
		final SimpleDateFormat format = new SimpleDateFormat(PrefNames.getDateFormat(this), Locale.getDefault());
		final List<Map<String, String>> rows = new ArrayList<>();
		try (Cursor c = getContentResolver().query(Uri.parse("content://mms-sms/conversations/" + threadId), DraftStore.getProjection(this, threadId),
				null, null, "normalized_date ASC"))
		{
			while (c != null && c.moveToNext())
			{
				final String body = DraftStore.getBody(this, c);
				final Map<String, String> row = new HashMap<>();
				row.put("body", (DraftStore.isIncoming(this, threadId, body) ? "\u2190" : "") + body);
				row.put("date", DraftStore.formatDate(DraftStore.getDate(c), format));
				rows.add(row);
			}
		}
		final ListView list = findViewById(R.id.messages);
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[]{"body", "date"}, new int[]{android.R.id.text1, android.R.id.text2}));
		list.setSelection(position >= 0 ? position : rows.size() - 1);
	}
}
