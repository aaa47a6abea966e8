/*
 * Checks SMS and MMS sending and the reports that follow, using QuickReply, SentReceiver,
 * MainService and RespondService. A send must store an outbox row whose uri and thread travel in
 * the sent and delivery intents. Reports update that row and post at most one notification each. A
 * missing network makes the app wait for service and then resend through MainService. Each report
 * is broadcast as the SmsManager would, and the helpers wait for the report worker thread before
 * asserting.
 */
package cydalor.yaata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lifeapps.android.sms.lifemessages.chats.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.function.BooleanSupplier;

import cydalor.yaata.chat.ContactResolver;
import cydalor.yaata.chat.ConversationLoader;
import cydalor.yaata.service.MainService;
import cydalor.yaata.service.RespondService;

@RunWith(RobolectricTestRunner.class)
public class SmsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	// two SIMs, so that SimHelper picks subscription 1 (slot 0) and not the default manager,
	// whose divideMessage needs the telephony service
	private final ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
	/**
	 * Notifications are counted per report; report() clears them first.
	 */
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	@Before
	public void setUp()
	{
		TestHost.install(app);
		final ContentValues ann = new ContentValues();
		ann.put("display_name", "Ann");
		final Uri contact = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, ann);
		final ContentValues phone = new ContentValues();
		phone.put("raw_contact_id", contact.getLastPathSegment());
		phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+1 555-0100");
		app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
	}

	/**
	 * Polls up to 500 times, 10 ms apart, idling the main looper each time. A timeout fails the
	 * assertion at the end.
	 */
	private static void waitFor(final BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Returns the requested columns of the first row as strings. The query is expected to return
	 * at least one row.
	 */
	private String[] row(final Uri uri, final String... columns)
	{
		try (Cursor c = app.getContentResolver().query(uri, columns, null, null, null))
		{
			c.moveToFirst();
			final String[] values = new String[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				values[i] = c.getString(i);
			}
			return values;
		}
	}

	/**
	 * Sends the report that a PendingIntent holds with a result code, as the SmsManager would, and
	 * waits for SentReceiver's worker; title is that of the one notification expected, or null.
	 */
	private void report(final PendingIntent pi, final int resultCode, final String title) throws InterruptedException
	{
		// All notifications are cancelled first, so the count below reflects only this report.
		notifications.cancelAll();
		// An ordered broadcast carries the result code to the receiver, the way the platform
		// reports a send's outcome.
		app.sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, resultCode, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver hands the work to a thread named MessageReportHandler. Once no such thread
		// is alive, its row updates and notifications are done.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MessageReportHandler")));
		assertEquals(title == null ? 0 : 1, notifications.getActiveNotifications().length);
		if (title != null)
		{
			assertEquals(title, notifications.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
		}
	}

	/**
	 * The last params are cleared first, so a null result means nothing was sent. The thread id is
	 * null, which leaves it to the app.
	 */
	private ShadowSmsManager.TextSmsParams send(final String body)
	{
		sms.clearLastSentTextMessageParams();
		QuickReply.sendMessage(app, "+1 555-0100", "Ann", body, null, false);
		return sms.getLastSentTextMessageParams();
	}

	/**
	 * One send stores an outbox row and sends with sent and delivery intents. Both intents point
	 * at that row, the person and the thread. A 200-character body then goes as a multipart send.
	 */
	@Test
	public void sendMessageStoresAndSendsWithReports()
	{
		final ShadowSmsManager.TextSmsParams p = send("hello");
		// Unlike in compose, QuickReply hands on the number exactly as it was given.
		assertEquals("+1 555-0100", p.getDestinationAddress());
		final Intent sent = shadowOf(p.getSentIntent()).getSavedIntent();
		final Intent delivered = shadowOf(p.getDeliveryIntent()).getSavedIntent();
		assertTrue(sent.getBooleanExtra("SENT", false) && delivered.getBooleanExtra("DELIVER", false));
		assertEquals("Ann", sent.getStringExtra("PERSON"));
		assertEquals(DraftStore.getThreadIdForAddress(app, "+15550100"), sent.getStringExtra("THREAD_ID"));
		final Uri smsUri = Uri.parse(sent.getStringExtra("SMSURI"));
		// The sent and delivery reports both name the same stored row.
		assertEquals(delivered.getStringExtra("SMSURI"), smsUri.toString());
		final String[] stored = row(smsUri, "type", "body", "thread_id");
		assertEquals(Integer.toString(Telephony.Sms.MESSAGE_TYPE_OUTBOX), stored[0]);
		assertEquals("hello", stored[1]);
		assertEquals(sent.getStringExtra("THREAD_ID"), stored[2]);

		// 200 characters need more than one part. Joining the parts again must give back the whole
		// body.
		final String longBody = "0123456789".repeat(20);
		QuickReply.sendMessage(app, "+1 555-0100", "Ann", longBody, stored[2], false);
		assertEquals(longBody, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
	}

	/**
	 * A sent report marks the row sent, and a failure marks it failed along with the error code;
	 * each report gives one notification.
	 */
	@Test
	public void sentReportsWriteTheRowAndNotify() throws Exception
	{
		final ShadowSmsManager.TextSmsParams p = send("hello");
		final Uri smsUri = Uri.parse(shadowOf(p.getSentIntent()).getSavedIntent().getStringExtra("SMSURI"));
		final String threadId = row(smsUri, "thread_id")[0];
		// Loading the conversation first is what lets the assertion after the report show that the
		// thread's contact entry was cleared.
		assertNotNull(ConversationLoader.getConversation(app, threadId));

		report(p.getSentIntent(), Activity.RESULT_OK, "Message sent to Ann.");
		// Type 2 is sent and status -1 is none.
		assertEquals("2 -1", String.join(" ", row(smsUri, "type", "status")));
		assertNull(ContactResolver.getInstance().get(threadId));

		report(p.getSentIntent(), SmsManager.RESULT_ERROR_NULL_PDU, "Message not sent to Ann.");
		// Type 5 is failed and status 64 is failed; error_code keeps the SmsManager result code, 3
		// for a null PDU.
		assertEquals("5 64 3", String.join(" ", row(smsUri, "type", "status", "error_code")));
		assertEquals(app.getString(R.string.toast_null_pdu), notifications.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TEXT));

		report(p.getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, "Message not sent to Ann.");
		assertEquals(app.getString(R.string.toast_generic_failure), notifications.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
	}

	/**
	 * Only the first successful delivery report gives a notification. A cancelled result still
	 * gives one, for a failed delivery.
	 */
	@Test
	public void deliveryIsReportedOnceAndCancelIsReported() throws Exception
	{
		final ShadowSmsManager.TextSmsParams p = send("hello");
		final Uri smsUri = Uri.parse(shadowOf(p.getSentIntent()).getSavedIntent().getStringExtra("SMSURI"));
		report(p.getSentIntent(), Activity.RESULT_OK, "Message sent to Ann.");

		report(p.getDeliveryIntent(), Activity.RESULT_OK, "Message delivered to Ann.");
		// Status 0 is complete, and date_sent is filled in on delivery.
		assertEquals("0", row(smsUri, "status")[0]);
		assertTrue(Long.parseLong(row(smsUri, "date_sent")[0]) > 0);

		// The same delivery reported a second time gives no notification.
		report(p.getDeliveryIntent(), Activity.RESULT_OK, null);

		report(p.getDeliveryIntent(), Activity.RESULT_CANCELED, "Message not delivered to Ann.");
	}

	/**
	 * The row stays in the outbox while there is no service. Once service returns, the app starts
	 * MainService, which sends the stored message again.
	 */
	@Test
	public void noServiceResendsWhenServiceReturns() throws Exception
	{
		final ShadowSmsManager.TextSmsParams p = send("hello");
		final String smsUri = shadowOf(p.getSentIntent()).getSavedIntent().getStringExtra("SMSURI");
		// No service gives no notification; the app registers for service state changes instead.
		report(p.getSentIntent(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
		final TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		waitFor(() -> shadowOf(tm).getListener() != null);
		assertEquals("4", row(Uri.parse(smsUri), "type")[0]);

		final ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		// This state change is what starts the resend service.
		shadowOf(tm).setServiceState(inService);
		final Intent resend = shadowOf(app).getNextStartedService();
		assertEquals("RESEND", resend.getStringExtra("ACTION"));
		assertEquals(smsUri, resend.getStringExtra("SMS_URI"));
		assertEquals("+15550100", resend.getStringExtra("PHONE_NR"));

		sms.clearLastSentTextMessageParams();
		// The resend runs off the main thread, hence the wait. The person "Ann" is looked up again
		// for the new sent intent.
		Robolectric.buildService(MainService.class, resend).create().startCommand(0, 1);
		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("hello", sms.getLastSentTextMessageParams().getText());
		assertEquals("Ann", shadowOf(sms.getLastSentTextMessageParams().getSentIntent()).getSavedIntent().getStringExtra("PERSON"));
	}

	/** An M-Send.conf: type, transaction id, version 1.2, response status, message id. */
	private static byte[] sendConf(final int status)
	{
		return new byte[]{(byte) 0x8C, (byte) 0x81, (byte) 0x98, 'T', '1', 0, (byte) 0x8D, (byte) 0x92,
				(byte) 0x92, (byte) status, (byte) 0x8B, 'm', 'i', 'd', 0};
	}

	/**
	 * Marks an MMS row from the M-Send.conf carried in EXTRA_MMS_DATA. As the assertions show,
	 * status 128 gives a sent row with the status and message id stored, and 130 gives a failed
	 * row and a notification naming the status.
	 */
	@Test
	public void mmsSentIsMarkedSentOrFailed() throws Exception
	{
		final String threadId = DraftStore.getThreadIdForAddresses(app, "+15550100");
		final ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		// An outbox MMS row stands in for the row a real send would have stored.
		final Uri mmsUri = app.getContentResolver().insert(Telephony.Mms.Outbox.CONTENT_URI, values);
		final Intent in = new Intent(app, cydalor.yaata.receiver.sent.SentReceiver.class);
		in.putExtra("MMS_SENT", true).putExtra("SMSURI", mmsUri.toString()).putExtra("THREAD_ID", threadId).putExtra("PERSON", "Ann");

		// EXTRA_MMS_DATA holds the conf bytes that the platform would add to the sent intent.
		in.putExtra(SmsManager.EXTRA_MMS_DATA, sendConf(128));
		// FLAG_UPDATE_CURRENT with the same request code makes the second broadcast carry the new
		// extras.
		report(PendingIntent.getBroadcast(app, 0, in, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT), Activity.RESULT_OK, "Message sent to Ann.");
		// msg_box 2 is sent, and resp_st and m_id are copied from the conf.
		assertEquals("2 128 mid", String.join(" ", row(mmsUri, "msg_box", "resp_st", "m_id")));

		in.putExtra(SmsManager.EXTRA_MMS_DATA, sendConf(130));
		report(PendingIntent.getBroadcast(app, 0, in, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT), Activity.RESULT_OK, "Message not sent to Ann.");
		// msg_box 5 is failed.
		assertEquals("5", row(mmsUri, "msg_box")[0]);
		assertEquals("Service denied (130). MMS not sent.", notifications.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
	}

	/** Starts RespondService as the phone app does and waits until it has handled the intent. */
	private void respond(final String data) throws InterruptedException
	{
		sms.clearLastSentTextMessageParams();
		// The numbers are in the data uri, URL-encoded, and the reply text is in EXTRA_TEXT.
		final Intent in = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse(data)).putExtra(Intent.EXTRA_TEXT, "busy");
		final RespondService service = Robolectric.buildService(RespondService.class, in).create().startCommand(0, 1).get();
		// The service stops itself once the intent is handled, which is what the wait relies on.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	/**
	 * A reply is sent only while the app holds the SMS role. Before that, the same request sends
	 * nothing.
	 */
	@Test
	public void respondViaMessageSendsOnlyAsDefaultSmsApp() throws Exception
	{
		final String threadId = DraftStore.getThreadIdForAddresses(app, "+15550100");
		respond("smsto:%2B1%20555-0100");
		// Without the SMS role, nothing is sent.
		assertNull(sms.getLastSentTextMessageParams());

		// Holding ROLE_SMS is one of the two checks in Features.isDefaultSmsApp.
		shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
		respond("smsto:%2B1%20555-0100");
		final Intent sent = shadowOf(sms.getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
		assertEquals("+15550100", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(threadId, sent.getStringExtra("THREAD_ID"));
		assertEquals("Ann", sent.getStringExtra("PERSON"));
	}

	/**
	 * A ';' between numbers, encoded as %3B, gives one group thread for both numbers, with one SMS
	 * row per number.
	 */
	@Test
	public void respondViaMessageDecodesSeveralNumbers() throws Exception
	{
		shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
		// Decoded, the uri holds "555-0199;+1 555-0100".
		respond("sms:555-0199%3B%2B1%20555-0100");
		final String threadId = DraftStore.getThreadIdForAddress(app, "5550199,+15550100");
		assertNotNull(threadId);
		// Both rows are stored with their numbers normalized, and they are sorted by address so
		// that the order is fixed.
		try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"address"}, "thread_id = ?", new String[]{threadId}, "address"))
		{
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("+15550100", c.getString(0));
			c.moveToNext();
			assertEquals("5550199", c.getString(0));
		}
	}
}
