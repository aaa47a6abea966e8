package cydalor.yaata;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.util.ArrayList;

import cydalor.yaata.receiver.sent.SentReceiver;
import cydalor.yaata.threads.RecentRecipients;

/**
 * Sends an SMS from outside the composer and keeps it in its thread.
 */
public final class QuickReply
{
	/**
	 * Stores body as an outbox message for each of the comma-separated numbers in phone, in the
	 * thread threadId (or the thread of these numbers, created when missing), and sends it. Every
	 * caller passes false as flag, and nothing here reads it.
	 */
	public static void sendMessage(final Context context, final String phone, final String name, final String body, String threadId, final boolean flag)
	{
		if (TextUtils.isEmpty(threadId))
		{
			threadId = DraftStore.getThreadIdForAddresses(context, phone);
		}
		for (final String address : phone.split(","))
		{
			final ContentValues values = new ContentValues();
			values.put(Telephony.Sms.THREAD_ID, Long.parseLong(threadId));
			values.put(Telephony.Sms.ADDRESS, address);
			values.put(Telephony.Sms.BODY, body);
			values.put(Telephony.Sms.DATE, System.currentTimeMillis());
			values.put(Telephony.Sms.READ, 1);
			values.put(Telephony.Sms.SEEN, 1);
			final Uri smsUri = context.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI, values);
			send(context, phone, smsUri, address, body, name, threadId);
		}
		RecentRecipients.add(context, phone);
	}

	/**
	 * Sends the stored message smsUri to address through the SIM chosen for phone, divided into
	 * parts when long. The last part carries the sent and delivery reports to SentReceiver.
	 */
	public static void send(final Context context, final String phone, final Uri smsUri, final String address, final String body, final String person, final String threadId)
	{
		final SmsManager smsManager = SimHelper.getSmsManager(context, phone);
		final ArrayList<String> parts = smsManager.divideMessage(body);
		final ArrayList<PendingIntent> sent = new ArrayList<>();
		final ArrayList<PendingIntent> delivered = new ArrayList<>();
		for (int i = 1; i < parts.size(); i++)
		{
			sent.add(null);
			delivered.add(null);
		}
		sent.add(report(context, "SENT", smsUri, person, threadId));
		delivered.add(report(context, "DELIVER", smsUri, person, threadId));
		if (parts.size() > 1)
		{
			smsManager.sendMultipartTextMessage(address, null, parts, sent, delivered);
		}
		else
		{
			smsManager.sendTextMessage(address, null, body, sent.get(0), delivered.get(0));
		}
		Log.info("Sending/QuickReply/sent to SmsManager");
	}

	private static PendingIntent report(final Context context, final String kind, final Uri smsUri, final String person, final String threadId)
	{
		final Intent in = new Intent(context, SentReceiver.class);
		// the data keeps each message's PendingIntents apart
		in.setData(smsUri);
		in.putExtra(kind, true);
		in.putExtra("SMSURI", smsUri == null ? null : smsUri.toString());
		in.putExtra("PERSON", person);
		in.putExtra("THREAD_ID", threadId);
		// mutable, so that the SmsManager's "errorCode" reaches the receiver
		return PendingIntent.getBroadcast(context, kind.equals("SENT") ? 0 : 1, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}
}
