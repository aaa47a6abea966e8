package cydalor.yaata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;
import com.lifeapps.android.sms.lifemessages.chats.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

import cydalor.yaata.activity.ThreadActivity;
import cydalor.yaata.chat.Conversation;
import cydalor.yaata.chat.ContactResolver;
import host.ContactsProvider;
import host.TelephonyProvider;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));

	@Before
	public void setUp()
	{
		org.robolectric.shadows.ShadowLog.stream = System.out;
		// two SIMs, so that SimHelper picks subscription 1's manager
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
				SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
		Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		for (int id = 1; id < 9; id++)
		{
			final Conversation c = ContactResolver.getInstance().get(Integer.toString(id));
			if (c != null)
				c.invalidate();
		}
		contact("Ann", 0, Phone.TYPE_MOBILE, "+1 555-0100", "+1 (555) 0100");
		contact("Dan", 0, Phone.TYPE_WORK, "555-0300");
		contact("Bob", 1, Phone.TYPE_HOME, "555-0200");
	}

	private long contact(final String name, final int starred, final int type, final String... numbers)
	{
		final ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("starred", starred);
		final String id = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values).getLastPathSegment();
		for (int i = 0; i < numbers.length; i++)
		{
			final ContentValues phone = new ContentValues();
			phone.put("raw_contact_id", id);
			phone.put(Phone.NUMBER, numbers[i]);
			phone.put(Phone.TYPE, type);
			app.getContentResolver().insert(Phone.CONTENT_URI, phone);
		}
		return Long.parseLong(id);
	}

	private static void waitFor(final BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private ActivityController<ThreadActivity> open(final Intent intent) throws InterruptedException
	{
		final ActivityController<ThreadActivity> c = Robolectric.buildActivity(ThreadActivity.class, intent.setClass(app, ThreadActivity.class)).setup();
		if (intent.hasExtra("PHONE_NR") || intent.hasExtra("THREAD_ID"))
			waitFor(() -> spans(c.get()) == (intent.hasExtra("PHONE_NR") ? intent.getStringExtra("PHONE_NR").split(",").length : 1));
		return c;
	}

	private static int spans(final ThreadActivity a)
	{
		final Spanned recipients = ((EditText)a.findViewById(R.id.recipients)).getText();
		return recipients.getSpans(0, recipients.length(), android.text.style.ClickableSpan.class).length;
	}

	private static String text(final ThreadActivity a, final int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private static void type(final ThreadActivity a, final int id, final String text)
	{
		((TextView)a.findViewById(id)).setText(text);
	}

	@Test
	public void recipientsAreTypedPickedCheckedAndCleared() throws Exception
	{
		final String annThread = DraftStore.getThreadIdForAddresses(app, "+15550100");
		final ThreadActivity a = open(new Intent()).get();
		final AutoCompleteTextView address = a.findViewById(R.id.address);
		type(a, R.id.address, "+-");
		address.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(app.getString(R.string.toast_bad_recipient), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(a, R.id.recipients));

		type(a, R.id.address, "an");
		final CursorAdapter adapter = (CursorAdapter)address.getAdapter();
		waitFor(() -> adapter.getCount() == 2);
		final ListView list = new ListView(a);
		final View ann = adapter.getView(0, null, list);
		final Spanned name = (Spanned)((TextView)ann.findViewById(R.id.name)).getText();
		assertEquals(0, name.getSpanStart(name.getSpans(0, 3, StyleSpan.class)[0]));
		assertEquals(" (work)", ((TextView)adapter.getView(1, null, list).findViewById(R.id.phone_type)).getText().toString());

		ann.findViewById(R.id.checked).performClick();
		waitFor(() -> text(a, R.id.recipients).equals("Ann  "));
		ann.findViewById(R.id.checked).performClick();
		assertEquals("", text(a, R.id.recipients));

		type(a, R.id.address, "Dan");
		address.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Dan  ", text(a, R.id.recipients));
		final EditText recipients = a.findViewById(R.id.recipients);
		recipients.getText().getSpans(0, 3, android.text.style.ClickableSpan.class)[0].onClick(recipients);
		assertEquals("Dan", text(a, R.id.address));
		assertEquals("", text(a, R.id.recipients));
		address.onEditorAction(EditorInfo.IME_ACTION_DONE);
		a.findViewById(R.id.clear_recipients).performClick();
		type(a, R.id.address, "x");
		a.findViewById(R.id.clear_address_bar).performClick();
		assertEquals("", text(a, R.id.recipients) + text(a, R.id.address));

		type(a, R.id.address, "an");
		waitFor(() -> adapter.getCount() == 2);
		final View row = adapter.getView(0, null, list);
		waitFor(() -> row.findViewById(R.id.conversation).getVisibility() == View.VISIBLE);
		row.findViewById(R.id.conversation).performClick();
		assertEquals(annThread, shadowOf(a).getNextStartedActivity().getStringExtra("THREAD_ID"));
		assertTrue(a.isFinishing());
	}

	/** The PDU that went to sendMultimediaMessage, read back through the app's provider. */
	private SendReq sentPdu() throws Exception
	{
		try (InputStream in = app.getContentResolver().openInputStream(sms.getLastSentMultimediaMessageParams().getContentUri()))
		{
			return (SendReq)new PduParser(in.readAllBytes(), true).parse();
		}
	}

	@Test
	public void sendsSmsWithSignatureAndSeveralAsChosen() throws Exception
	{
		prefs.edit().putString("pref_signature", "-- me").commit();
		ActivityController<ThreadActivity> c = open(new Intent().putExtra("PHONE_NR", "+1 555-0100"));
		type(c.get(), R.id.message_editor, "hello");
		c.get().findViewById(R.id.send).performClick();
		assertEquals("hello\n-- me", sms.getLastSentTextMessageParams().getText());
		assertEquals("+15550100", sms.getLastSentTextMessageParams().getDestinationAddress());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(c.get().isFinishing());

		c = open(new Intent().putExtra("PHONE_NR", "+1 555-0100,555-0200").putExtra("SMS_BODY", "all"));
		c.get().findViewById(R.id.send).performClick();
		final AlertDialog dialog = (AlertDialog)org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.Spinner)dialog.findViewById(R.id.spinner)).setSelection(2);
		((android.widget.CheckBox)dialog.findViewById(R.id.remember_my_choice)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final SendReq pdu = sentPdu();
		assertEquals(2, pdu.getTo().length);
		assertEquals("all\n-- me", new String(pdu.getBody().getPart(0).getData()));
		final Intent sent = shadowOf(sms.getLastSentMultimediaMessageParams().getSentIntent()).getSavedIntent();
		assertTrue(sent.getBooleanExtra("MMS_SENT", false));
		try (android.database.Cursor row = app.getContentResolver().query(Uri.parse(sent.getStringExtra("SMSURI")), new String[]{"msg_box", "thread_id"}, null, null, null))
		{
			assertTrue(row.moveToFirst());
			assertEquals(4, row.getInt(0));
			assertEquals(DraftStore.getThreadIdForAddress(app, "+15550100,5550200"), row.getString(1));
		}
	}
}
