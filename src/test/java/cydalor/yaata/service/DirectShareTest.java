/*
 * Robolectric tests of the direct-share targets that DirectShareChooserTargetService offers.
 * receive() inserts inbox SMS rows, and targets() creates the service, asks it for targets aimed
 * at ThreadActivity and turns each into a thread id or a "#"-marked phone number. Each test checks
 * that list, in order, against the messages, recent recipients and preferences set up before it.
 */
package cydalor.yaata.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.service.chooser.ChooserTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cydalor.yaata.QuickReply;
import cydalor.yaata.TestHost;
import cydalor.yaata.activity.ThreadActivity;
import cydalor.yaata.threads.RecentRecipients;

@RunWith(RobolectricTestRunner.class)
public class DirectShareTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		TestHost.install(app);
	}

	private void receive(final String from, final long date)
	{
		final ContentValues v = new ContentValues();
		v.put(Telephony.Sms.ADDRESS, from);
		v.put(Telephony.Sms.DATE, date);
		app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
	}

	/** Each target's THREAD_ID, or "#" and its PHONE_NR. */
	private List<String> targets()
	{
		final List<String> ids = new ArrayList<>();
		// create() runs the service's onCreate before the targets are asked for; the IntentFilter
		// argument is passed as null.
		for (final ChooserTarget t : Robolectric.buildService(DirectShareChooserTargetService.class).create().get()
				.onGetChooserTargets(new ComponentName(app, ThreadActivity.class), null))
		{
			assertEquals(ThreadActivity.class.getName(), t.getComponentName().getClassName());
			final String thread = t.getIntentExtras().getString("THREAD_ID");
			// A target without THREAD_ID is a recipient with no thread, so the "#" keeps it apart
			// from a numeric thread id.
			ids.add(thread != null ? thread : "#" + t.getIntentExtras().getString("PHONE_NR"));
		}
		return ids;
	}

	@Test
	public void offersRecipientsAndThreads()
	{
		receive("+15550101", 1000);
		QuickReply.sendMessage(app, "+1 555-0102", null, "hi", null, false);
		RecentRecipients.add(app, "+15550103");
		// Expected: the recent recipient +15550103, which has no thread, first, then thread 2 of
		// the sent message, then thread 1 of the received one.
		assertEquals(List.of("#+15550103", "2", "1"), targets());
	}

	@Test
	public void keepsFiveByOrderWithoutHiddenSuppressedOrRepeats()
	{
		for (int i = 1; i <= 8; i++)
		{
			// Numbers +15550111 to +15550118, dated 1000 to 8000 ms, so a higher i is a newer
			// message.
			receive("+1555011" + i, i * 1000);
		}
		// a thread without messages is not listed
		Telephony.Threads.getOrCreateThreadId(app, "+15550199");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("favorite_threads", "2")
				.putString("recent_recipients", "+15550113\n+15550112").putString("hidden_threads", "7")
				.putString("suppressed_numbers", "+15550116").commit();
		// With thread i belonging to +1555011i: favourite 2, then recent +15550113 as 3 (+15550112
		// repeats 2 and is dropped), then newest first 8, skipping 7 (hidden) and 6 (suppressed
		// number), then 5 and 4, and the list stops at five.
		assertEquals(List.of("2", "3", "8", "5", "4"), targets());
	}
}
