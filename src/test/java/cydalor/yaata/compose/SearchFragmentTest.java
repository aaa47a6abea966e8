/*
 * Robolectric end-to-end test of message search: it fills the fake SMS provider, opens search from
 * the launcher's last entry, types a query, checks each suggestion row and its bold match, then
 * follows a pick into ThreadActivity and checks which message is scrolled into view. sms() inserts
 * the rows, await() polls for work done off the main thread, and row() turns a suggestion row into
 * one comparable string.
 */
package cydalor.yaata.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.lifeapps.android.sms.lifemessages.chats.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import cydalor.yaata.TestHost;
import cydalor.yaata.activity.SearchActivity;
import cydalor.yaata.activity.ThreadActivity;
import cydalor.yaata.activity.ThreadListActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest
{
	private static void sms(final String box, final String address, final String body, final long date)
	{
		// Dates are epoch milliseconds, so every value used here falls in 1970 in any time zone,
		// and with the "yyyy" format every row shows "1970".
		final ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), values);
	}

	private static void await(final BooleanSupplier done) throws InterruptedException
	{
		// Up to 300 polls 10 ms apart (about 3 s), idling the main looper each time; the final
		// assert makes a timeout fail instead of passing silently.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The row's name, date and body, the bold part of the body in brackets. */
	private static String row(final View row)
	{
		final Spanned body = (Spanned) ((TextView) row.findViewById(R.id.sms_body)).getText();
		// Uses the first StyleSpan only and throws if the body has none; bold.getStyle() is
		// Typeface.BOLD, which is 1, so rows end in " 1".
		final StyleSpan bold = body.getSpans(0, body.length(), StyleSpan.class)[0];
		return ((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.date)).getText() + " "
				+ body.subSequence(0, body.getSpanStart(bold)) + "[" + body.subSequence(body.getSpanStart(bold), body.getSpanEnd(bold)) + "]"
				+ body.subSequence(body.getSpanEnd(bold), body.length()) + " " + bold.getStyle();
	}

	@Test
	public void typedTextListsMatchesAndPickOpensThreadAtTheMessage() throws Exception
	{
		// Installing first gives fresh providers, so the messages from 555 land in thread "1".
		TestHost.install(RuntimeEnvironment.getApplication());
		sms("inbox", "555", "Hello World", 1000);
		sms("sent", "555", "See you at work", 2000);
		sms("inbox", "555", "Lunch?", 3000);
		sms("inbox", "777", "Work done", 500);
		// The 20 extra messages from 555 bring thread 1 to 23 messages, so the scroll position
		// checked later is not simply the top or the bottom.
		for (int i = 0; i < 20; i++)
		{
			sms("inbox", "555", "ok", 4000 + i);
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_date_format", "yyyy").commit();

		final ThreadListActivity launcher = Robolectric.buildActivity(ThreadListActivity.class).setup().get();
		final ListView entries = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		entries.performItemClick(null, entries.getCount() - 1, 0);
		final Intent start = shadowOf(launcher).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), start.getComponent().getClassName());
		final Activity activity = Robolectric.buildActivity(SearchActivity.class, start).setup().get();
		final AutoCompleteTextView field = activity.findViewById(R.id.search);
		// The field gets its adapter asynchronously; typing before that would not filter.
		await(() -> field.getAdapter() != null);

		field.setText("wor");
		// "wor" matches "See you at work", "Hello World" and "Work done" regardless of case; the
		// rows are expected newest first, by dates 2000, 1000 and 500.
		await(() -> field.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.clear).getVisibility());
		// Robolectric's window never reports itself visible, so the field does not open its list itself
		field.showDropDown();
		final ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
		final ListView list = popup.getListView();
		final ListAdapter adapter = field.getAdapter();
		final View[] rows = {adapter.getView(0, null, list), adapter.getView(1, null, list), adapter.getView(2, null, list)};
		await(() -> row(rows[1]).startsWith("555 1970 \u2190") && row(rows[2]).startsWith("777"));
		assertEquals("555 1970 See you at [wor]k 1", row(rows[0]));
		assertEquals("555 1970 \u2190Hello [Wor]ld 1", row(rows[1]));
		assertEquals("777 1970 \u2190[Wor]k done 1", row(rows[2]));

		// Picking the sent message passes thread "1" and the query to ThreadActivity and finishes
		// the search screen.
		list.performItemClick(rows[0], 0, adapter.getItemId(0));
		final Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("THREAD_ID"));
		assertEquals(1, open.getIntExtra("SCROLL_TO_ID", -9));
		assertEquals("wor", open.getStringExtra("SMS_BODY"));
		assertTrue(activity.isFinishing());

		final ThreadActivity thread = Robolectric.buildActivity(ThreadActivity.class, open).setup().get();
		final ListView messages = thread.findViewById(R.id.messages);
		final StringBuilder shown = new StringBuilder();
		for (int i = 0; i < 3; i++)
		{
			final View message = messages.getAdapter().getView(i, null, messages);
			shown.append(((TextView) message.findViewById(android.R.id.text1)).getText()).append(' ').append(((TextView) message.findViewById(android.R.id.text2)).getText()).append('|');
		}
		assertEquals("\u2190Hello World 1970|See you at work 1970|\u2190Lunch? 1970|", shown.toString());
		// 23 messages in all, 3 named ones plus the 20 "ok"; the message from 777 belongs to
		// another thread.
		assertEquals(23, messages.getCount());
		// Position 1 holds "See you at work", the message picked in search, so the thread opens
		// scrolled to it.
		assertEquals(1, messages.getFirstVisiblePosition());
		assertTrue(thread.findViewById(R.id.message_editor).isShown());
		// Without SCROLL_TO_ID the same thread opens at its newest message, the last of positions
		// 0 to 22.
		final ListView newest = Robolectric.buildActivity(ThreadActivity.class, new Intent().putExtra("THREAD_ID", "1")).setup().get().findViewById(R.id.messages);
		assertEquals(22, newest.getLastVisiblePosition());
	}
}
