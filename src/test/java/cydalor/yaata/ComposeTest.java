/*
 * Drives the compose screen, ThreadActivity, under Robolectric from the outside. The tests cover
 * how recipients are typed, suggested, checked, picked from the starred grid, groups and the
 * contact picker, and how text is sent as SMS or MMS with a signature, after a delay, as a draft,
 * from a share intent or by key, long press and swipe. setUp seeds three contacts before each
 * test. The helpers open the activity and poll while idling the main looper, because suggestions,
 * recipient spans and sends finish asynchronously. Results are read back from the shadow of
 * subscription 1's SmsManager, from the SMS and MMS provider rows and from the intents the
 * activity starts.
 */
package cydalor.yaata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cydalor.yaata.activity.AutoresponderActivity;
import cydalor.yaata.activity.SettingsActivity;
import cydalor.yaata.activity.ThreadActivity;
import cydalor.yaata.activity.ThreadListActivity;

/**
 * Each test gets a fresh Robolectric application, so contacts, preferences and provider rows do
 * not carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The sends these tests check are expected on subscription 1's SmsManager. Its shadow records
	 * the last text, multipart and multimedia send.
	 */
	private final ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
	/**
	 * Dan's contact id, which the group test uses as the raw_contact_id of a group membership row.
	 */
	private long dan;

	@Before
	public void setUp()
	{
		TestHost.install(app);
		// Ann has two spellings of one mobile number, Dan has a work number and Bob is the only
		// starred contact. Only Bob can therefore appear in the starred grid.
		contact("Ann", 0, Phone.TYPE_MOBILE, "+1 555-0100", "+1 (555) 0100");
		dan = contact("Dan", 0, Phone.TYPE_WORK, "555-0300");
		contact("Bob", 1, Phone.TYPE_HOME, "555-0200");
	}

	/**
	 * Inserts a contact and then one phone row per number. Each phone row is linked through
	 * raw_contact_id set to the new contact's id, and that id is returned.
	 */
	private long contact(final String name, final int starred, final int type, final String... numbers)
	{
		final ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("starred", starred);
		// The inserted row's id is the last path segment of the returned uri, and it is reused
		// below as the raw contact id.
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

	/**
	 * Polls up to 300 times, 10 ms apart, so the wait is roughly three seconds plus idle time.
	 * Idling the main looper on each turn lets results posted from worker threads arrive.
	 */
	private static void waitFor(final BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The condition is checked once more after the loop, so a timeout fails the test here
		// instead of letting it go on with stale state.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * setup() creates, starts and resumes the activity. When the intent names recipients, it then
	 * waits until each one has become a span in the recipients field. For example, PHONE_NR "+1
	 * 555-0100,555-0200" splits on the comma into 2, and a THREAD_ID is expected to give exactly
	 * 1.
	 */
	private ActivityController<ThreadActivity> open(final Intent intent) throws InterruptedException
	{
		final ActivityController<ThreadActivity> c = Robolectric.buildActivity(ThreadActivity.class, intent.setClass(app, ThreadActivity.class)).setup();
		if (intent.hasExtra("PHONE_NR") || intent.hasExtra("THREAD_ID"))
			waitFor(() -> spans(c.get()) == (intent.hasExtra("PHONE_NR") ? intent.getStringExtra("PHONE_NR").split(",").length : 1));
		return c;
	}

	/**
	 * Each added recipient is one ClickableSpan in the recipients text, so the span count is the
	 * number of recipients.
	 */
	private static int spans(final ThreadActivity a)
	{
		final Spanned recipients = ((EditText)a.findViewById(R.id.recipients)).getText();
		return recipients.getSpans(0, recipients.length(), ClickableSpan.class).length;
	}

	private static String text(final ThreadActivity a, final int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private static void type(final ThreadActivity a, final int id, final String text)
	{
		((TextView)a.findViewById(id)).setText(text);
	}

	/**
	 * Covers typing, suggestions, checking and unchecking, tapping a recipient back into the
	 * address bar, both clear buttons, and the suggestion row's link to an existing conversation.
	 */
	@Test
	public void recipientsAreTypedPickedCheckedAndCleared() throws Exception
	{
		// Ann's thread is made before the screen opens, so that her suggestion row can later offer
		// the conversation button.
		final String annThread = DraftStore.getThreadIdForAddresses(app, "+15550100");
		final ThreadListActivity home = Robolectric.buildActivity(ThreadListActivity.class).setup().get();
		// The click on the home list's item at position 3 starts an activity, and its intent is
		// reopened below as a ThreadActivity.
		shadowOf((ListView)((ViewGroup)home.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(3);
		final ThreadActivity a = open(shadowOf(home).getNextStartedActivity()).get();
		final AutoCompleteTextView address = a.findViewById(R.id.address);
		// "+-" is not accepted as a recipient: Done only raises the bad-recipient toast and the
		// recipients field stays empty.
		type(a, R.id.address, "+-");
		address.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(app.getString(R.string.toast_bad_recipient), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(a, R.id.recipients));

		// "an" matches both Ann and Dan. The suggestion adapter fills asynchronously, hence the
		// wait for two rows.
		type(a, R.id.address, "an");
		final CursorAdapter adapter = (CursorAdapter)address.getAdapter();
		waitFor(() -> adapter.getCount() == 2);
		final ListView list = new ListView(a);
		final View ann = adapter.getView(0, null, list);
		final Spanned name = (Spanned)((TextView)ann.findViewById(R.id.name)).getText();
		// In the first row (Ann) the matched text is styled by a StyleSpan starting at offset 0 of
		// the name.
		assertEquals(0, name.getSpanStart(name.getSpans(0, 3, StyleSpan.class)[0]));
		// The second row is Dan's, and it shows his phone type as " (work)" with a leading space.
		assertEquals(" (work)", ((TextView)adapter.getView(1, null, list).findViewById(R.id.phone_type)).getText().toString());

		// A digit query in another format, "(555) 03", still narrows the list to the one matching
		// number, Dan's 555-0300.
		type(a, R.id.address, "(555) 03");
		waitFor(() -> adapter.getCount() == 1);
		type(a, R.id.address, "an");
		waitFor(() -> adapter.getCount() == 2);
		// Checking a suggestion adds the contact as "Ann" followed by two spaces, and checking it
		// again removes it.
		ann.findViewById(R.id.checked).performClick();
		waitFor(() -> text(a, R.id.recipients).equals("Ann  "));
		ann.findViewById(R.id.checked).performClick();
		assertEquals("", text(a, R.id.recipients));

		// Done on a typed name that matches a contact adds that contact directly.
		type(a, R.id.address, "Dan");
		address.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Dan  ", text(a, R.id.recipients));
		final EditText recipients = a.findViewById(R.id.recipients);
		// Clicking a recipient's span takes it out of the list and puts its name back into the
		// address bar for editing.
		recipients.getText().getSpans(0, 3, ClickableSpan.class)[0].onClick(recipients);
		assertEquals("Dan", text(a, R.id.address));
		assertEquals("", text(a, R.id.recipients));
		// Done puts Dan back. The two clear buttons then empty the recipients and the address bar
		// one after the other.
		address.onEditorAction(EditorInfo.IME_ACTION_DONE);
		a.findViewById(R.id.clear_recipients).performClick();
		type(a, R.id.address, "x");
		a.findViewById(R.id.clear_address_bar).performClick();
		assertEquals("", text(a, R.id.recipients) + text(a, R.id.address));

		// A fresh row is fetched, because the conversation button's visibility is set
		// asynchronously once the existing thread is found.
		type(a, R.id.address, "an");
		waitFor(() -> adapter.getCount() == 2);
		final View row = adapter.getView(0, null, list);
		waitFor(() -> row.findViewById(R.id.conversation).getVisibility() == View.VISIBLE);
		row.findViewById(R.id.conversation).performClick();
		// The button opens Ann's existing thread by its id and closes the compose screen.
		assertEquals(annThread, shadowOf(a).getNextStartedActivity().getStringExtra("THREAD_ID"));
		assertTrue(a.isFinishing());
	}

	/** The PDU that went to sendMultimediaMessage, read back through the app's provider. */
	private SendReq sentPdu() throws Exception
	{
		// Reads back the bytes behind the content uri that was handed to sendMultimediaMessage,
		// which the app's own provider serves.
		try (InputStream in = app.getContentResolver().openInputStream(sms.getLastSentMultimediaMessageParams().getContentUri()))
		{
			return (SendReq)new PduParser(in.readAllBytes(), true).parse();
		}
	}

	/**
	 * First a single recipient goes as plain SMS. Then two recipients go as MMS through the group
	 * dialog, and the remember box is ticked.
	 */
	@Test
	public void sendsSmsWithSignatureAndSeveralAsChosen() throws Exception
	{
		// The signature is appended after a newline, so "hello" is sent as "hello\n-- me".
		prefs.edit().putString("pref_signature", "-- me").commit();
		ActivityController<ThreadActivity> c = open(new Intent().putExtra("PHONE_NR", "+1 555-0100"));
		type(c.get(), R.id.message_editor, "hello");
		c.get().findViewById(R.id.send).performClick();
		assertEquals("hello\n-- me", sms.getLastSentTextMessageParams().getText());
		// The typed number "+1 555-0100" goes out without spaces or dashes.
		assertEquals("+15550100", sms.getLastSentTextMessageParams().getDestinationAddress());
		// The screen closes on its own after a successful send, within the two seconds idled here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(c.get().isFinishing());

		// With two numbers, pressing send opens a dialog whose spinner chooses how several
		// recipients are sent. Choice 2 leads to an MMS here.
		c = open(new Intent().putExtra("PHONE_NR", "+1 555-0100,555-0200").putExtra("SMS_BODY", "all"));
		c.get().findViewById(R.id.send).performClick();
		final AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		((Spinner)dialog.findViewById(R.id.spinner)).setSelection(2);
		((CheckBox)dialog.findViewById(R.id.remember_my_choice)).setChecked(true);
		// Idling after the positive button lets the MMS send, which goes through the main looper,
		// finish before the PDU is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final SendReq pdu = sentPdu();
		// Both recipients are in one PDU, and the first body part carries the text together with
		// the signature.
		assertEquals(2, pdu.getTo().length);
		assertEquals("all\n-- me", new String(pdu.getBody().getPart(0).getData()));
		final Intent sent = shadowOf(sms.getLastSentMultimediaMessageParams().getSentIntent()).getSavedIntent();
		assertTrue(sent.getBooleanExtra("MMS_SENT", false));
		// The sent intent's SMSURI points at the stored MMS row.
		try (Cursor row = app.getContentResolver().query(Uri.parse(sent.getStringExtra("SMSURI")), new String[]{"msg_box", "thread_id"}, null, null, null))
		{
			assertTrue(row.moveToFirst());
			// msg_box 4 is the outbox. The row's thread is the one for both numbers, keyed by the
			// normalized numbers joined with a comma.
			assertEquals(4, row.getInt(0));
			assertEquals(DraftStore.getThreadIdForAddress(app, "+15550100,5550200"), row.getString(1));
		}
	}

	/**
	 * Checks that cancelling during the delay sends nothing. A second tap during the delay sends
	 * at once. A paused or destroyed screen still sends when the delay ends.
	 */
	@Test
	public void delayedSendCancelsSendsAtOnceOrInTheBackground() throws Exception
	{
		// A send delay of 1000; the two-second idles below outlast it.
		prefs.edit().putString("pref_send_delay", "1000").commit();
		final ActivityController<ThreadActivity> c = open(new Intent().putExtra("PHONE_NR", "+1 555-0100").putExtra("SMS_BODY", "later"));
		final ThreadActivity a = c.get();
		// During the delay the editor is emptied, and the pending message shows in a bubble with a
		// cancel control.
		a.findViewById(R.id.send).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.delayed_container).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.bubble).getVisibility());
		assertEquals("", text(a, R.id.message_editor));
		// Cancelling puts the text back into the editor, and even after the delay has passed
		// nothing is sent.
		a.findViewById(R.id.cancel_delay).performClick();
		assertEquals("later", text(a, R.id.message_editor));
		assertEquals(app.getString(R.string.toast_sending_canceled), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(sms.getLastSentTextMessageParams());

		// A second tap while the delay runs sends immediately, without waiting for the timer.
		a.findViewById(R.id.send).performClick();
		a.findViewById(R.id.send).performClick();
		assertEquals("later", sms.getLastSentTextMessageParams().getText());

		// Pausing the screen does not drop the pending send; the message goes once the delay has
		// passed.
		final ActivityController<ThreadActivity> b = open(new Intent().putExtra("PHONE_NR", "555-0200").putExtra("SMS_BODY", "away"));
		b.get().findViewById(R.id.send).performClick();
		b.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> "away".equals(sms.getLastSentTextMessageParams().getText()));

		// closed while the delay runs: the message still goes
		final ActivityController<ThreadActivity> closed = open(new Intent().putExtra("PHONE_NR", "555-0300").putExtra("SMS_BODY", "closed"));
		// Even a screen that goes through pause, stop and destroy during the delay still sends its
		// message.
		closed.get().findViewById(R.id.send).performClick();
		closed.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> "closed".equals(sms.getLastSentTextMessageParams().getText()));
	}

	/**
	 * Covers saving a draft on pause, restoring it from the thread id, discarding it, and removing
	 * the thread that existed only for the draft.
	 */
	@Test
	public void draftIsKeptReopenedDiscardedAndItsEmptyThreadDropped() throws Exception
	{
		final ActivityController<ThreadActivity> c = open(new Intent().putExtra("PHONE_NR", "+1 555-0100"));
		type(c.get(), R.id.message_editor, "draft text");
		// Pausing with unsent text creates a thread for the recipient and stores the draft in it.
		// Both happen off the main thread, hence the two waits.
		c.pause();
		waitFor(() -> DraftStore.getThreadIdForAddress(app, "+15550100") != null);
		final String thread = DraftStore.getThreadIdForAddress(app, "+15550100");
		waitFor(() -> "draft text".equals(DraftStore.getDraft(app, thread)));

		// Reopening by THREAD_ID restores both the draft text and the recipient taken from the
		// thread's address.
		final ActivityController<ThreadActivity> d = open(new Intent().putExtra("THREAD_ID", thread));
		assertEquals("draft text", text(d.get(), R.id.message_editor));
		assertEquals("Ann  ", text(d.get(), R.id.recipients));
		// Discard deletes the draft at once and closes the screen.
		shadowOf(d.get()).clickMenuItem(R.id.discard);
		assertNull(DraftStore.getDraft(app, thread));
		assertTrue(d.get().isFinishing());
		// Only after the pause is the thread, now without draft or messages, removed as well.
		d.pause();
		waitFor(() -> DraftStore.getThreadIdForAddress(app, "+15550100") == null);
	}

	/**
	 * Covers adding recipients from the starred grid, from a contact group's popup entry and from
	 * the system contact picker. It also checks that a long press on a starred contact opens that
	 * contact's thread.
	 */
	@Test
	public void starredAndGroupsAndPickedContactsAreAdded() throws Exception
	{
		final ContentValues group = new ContentValues();
		group.put("title", "Family");
		// The new group's id is its row id in the Groups provider.
		final String groupId = app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group).getLastPathSegment();
		final ContentValues member = new ContentValues();
		member.put("raw_contact_id", dan);
		member.put("mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
		// For a group membership row, data1 holds the group's row id; this makes Dan the only
		// member of Family.
		member.put("data1", groupId);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, member);
		// Bob's thread is made in advance for the long-press check at the end of the test.
		final String bobThread = DraftStore.getThreadIdForAddresses(app, "555-0200");

		final ActivityController<ThreadActivity> c = open(new Intent());
		final ThreadActivity a = c.get();
		final GridLayout grid = a.findViewById(R.id.starred_layout);
		// Only starred contacts fill the grid, and Bob is the only one.
		waitFor(() -> grid.getChildCount() == 1);
		grid.getChildAt(0).findViewById(R.id.image).performClick();
		assertEquals("Bob  ", text(a, R.id.recipients));
		// Bob leaves the grid once he is a recipient.
		assertEquals(0, grid.getChildCount());

		// The add-group button lists each group as a popup item by title; Family is item 0.
		a.findViewById(R.id.add_group).performClick();
		final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Family", popup.getMenu().findItem(0).getTitle().toString());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(0));
		waitFor(() -> spans(a) == 2);
		assertEquals("Bob  Dan  ", text(a, R.id.recipients));

		// Item -1 of the popup starts the system contact picker for a result.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(-1));
		final Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		c.pause();
		// Phone data row 1 is the first phone row inserted, which the assertion below shows
		// resolves to Ann. The result arrives between pause and resume, as it would on a device.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
		c.resume();
		assertEquals("Bob  Dan  Ann  ", text(a, R.id.recipients));

		// A second screen is used because Bob is already a recipient on the first one and so no
		// longer in its grid.
		final ThreadActivity b = open(new Intent()).get();
		final GridLayout bGrid = b.findViewById(R.id.starred_layout);
		waitFor(() -> bGrid.getChildCount() == 1);
		// A long press on a starred contact opens that contact's existing thread instead of adding
		// the contact.
		bGrid.getChildAt(0).findViewById(R.id.image).performLongClick();
		waitFor(() -> b.isFinishing());
		assertEquals(bobThread, shadowOf(b).getNextStartedActivity().getStringExtra("THREAD_ID"));
	}

	/**
	 * Covers the call menu item and the settings menu item, both of which pass the recipient
	 * number on. Settings item 1 leads on to the autoresponder with the same number.
	 */
	@Test
	public void menuCallsAndOpensTheRecipientsSettings() throws Exception
	{
		final ThreadActivity a = open(new Intent().putExtra("PHONE_NR", "555 123-4567")).get();
		shadowOf(a).clickMenuItem(R.id.call);
		final Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial uri carries only the digits of "555 123-4567".
		assertEquals("tel:5551234567", dial.getDataString());
		shadowOf(a).clickMenuItem(R.id.action_settings);
		final Intent settings = shadowOf(a).getNextStartedActivity();
		final SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		// Settings and then the autoresponder receive the number in the "phone" extra, in the same
		// digits-only form.
		assertEquals("5551234567", settings.getStringExtra("phone"));
		final ListView list = (ListView)((ViewGroup)s.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(1);
		final Intent responder = shadowOf(s).getNextStartedActivity();
		assertEquals(AutoresponderActivity.class.getName(), responder.getComponent().getClassName());
		assertEquals("5551234567", responder.getStringExtra("phone"));
	}

	/**
	 * ACTION_SEND text fills the editor. A shared PNG is shown as an attachment and sent as an MMS
	 * part.
	 */
	@Test
	public void sharedTextAndImageArePutIn() throws Exception
	{
		final ThreadActivity t = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared")).get();
		assertEquals("shared", text(t, R.id.message_editor));

		// A real 4×4 PNG file is written to the cache, so that the image the app loads from the
		// stream uri can be decoded.
		final File png = new File(app.getCacheDir(), "p.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final ThreadActivity a = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png))
				.putExtra("PHONE_NR", "+1 555-0100")).get();
		// The shared image is shown as an attachment before sending.
		assertEquals(View.VISIBLE, a.findViewById(R.id.attachment).getVisibility());
		a.findViewById(R.id.send).performClick();
		// Because of the attachment the message goes as MMS, and its first part keeps the
		// image/png type.
		assertEquals("image/png", new String(sentPdu().getBody().getPart(0).getContentType()));
	}

	@Test
	public void rememberedChoiceSendsSeveralWithoutAsking() throws Exception
	{
		// Remembered choice 1 sends to each number on its own, without the dialog.
		prefs.edit().putBoolean("mms_chat_choice_remember_my_choice", true).putInt("mms_chat_choice", 1).commit();
		open(new Intent().putExtra("PHONE_NR", "+1 555-0100,555-0200").putExtra("SMS_BODY", "each")).get().findViewById(R.id.send).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Sending separately gives each number its own thread, and the last SMS goes to the second
		// number.
		assertNotEquals(DraftStore.getThreadIdForAddress(app, "+15550100"), DraftStore.getThreadIdForAddress(app, "5550200"));
		assertEquals("5550200", sms.getLastSentTextMessageParams().getDestinationAddress());

		// Remembered choice 0 sends neither through the dialog nor as MMS. Instead it sends one
		// SMS per number, and both rows are kept in the shared two-number thread.
		prefs.edit().putInt("mms_chat_choice", 0).commit();
		open(new Intent().putExtra("PHONE_NR", "+1 555-0100,555-0200").putExtra("SMS_BODY", "group")).get().findViewById(R.id.send).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(sms.getLastSentMultimediaMessageParams());
		// Both outbox rows with the body "group" are expected to carry the thread id of
		// "+15550100,5550200".
		try (Cursor rows = app.getContentResolver().query(Uri.parse("content://sms/outbox"), new String[]{"thread_id"}, "body = 'group'", null, null))
		{
			assertEquals(2, rows.getCount());
			while (rows.moveToNext())
				assertEquals(DraftStore.getThreadIdForAddress(app, "+15550100,5550200"), rows.getString(0));
		}
	}

	/**
	 * Mode "2" for the enter key and mode "1" for long press and swipe each make that gesture send
	 * the message.
	 */
	@Test
	public void enterLongPressAndSwipeSendAsTheirModesSay() throws Exception
	{
		// String preferences select the send modes, which the screen reads when it opens; each
		// message below uses a new screen.
		prefs.edit().putString("pref_enter_key", "2").putString("pref_long_press_send", "1").putString("pref_swipe_send", "1").commit();
		ThreadActivity a = open(new Intent().putExtra("PHONE_NR", "555-0200").putExtra("SMS_BODY", "enter")).get();
		// A single ACTION_DOWN for Enter is enough to send in this mode.
		a.findViewById(R.id.message_editor).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("enter", sms.getLastSentTextMessageParams().getText());

		a = open(new Intent().putExtra("PHONE_NR", "555-0200").putExtra("SMS_BODY", "long")).get();
		a.findViewById(R.id.send).performLongClick();
		assertEquals("long", sms.getLastSentTextMessageParams().getText());

		a = open(new Intent().putExtra("PHONE_NR", "555-0200").putExtra("SMS_BODY", "swipe")).get();
		final View send = a.findViewById(R.id.send);
		final long t = android.os.SystemClock.uptimeMillis();
		// A 400 px upward move in 40 ms, with no sideways movement, is far beyond the 100 px and
		// 100 px/s minimums of SwipeTouchListener and counts as a vertical fling.
		send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
		send.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 200, 0));
		send.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, 0, 0));
		assertEquals("swipe", sms.getLastSentTextMessageParams().getText());
		// As with the button, the screen closes itself within two seconds after a swipe send.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.isFinishing());
	}
}
