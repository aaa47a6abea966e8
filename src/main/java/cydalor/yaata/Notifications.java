package cydalor.yaata;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lifeapps.android.sms.lifemessages.chats.R;

import cydalor.yaata.service.MainService;

/**
 * Notifications about messages being sent and received. "person" arrives padded as " name.", to end a sentence.
 * One notification per thread: a newer one replaces the older.
 */
public final class Notifications
{
	private static final String CHANNEL = "sending";
	private static final String INCOMING = "incoming";

	/** A builder on the sending channel, which it registers. */
	public static Notification.Builder builder(final Context context)
	{
		NotificationChannels.register(context, null, null, null,
				new NotificationChannel(CHANNEL, context.getString(R.string.notification_channel_sending), NotificationManager.IMPORTANCE_DEFAULT));
		return new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.notification_sms).setAutoCancel(true);
	}

	public static void onMessageSent(final Context context, final String threadId, final String person)
	{
		post(context, threadId, builder(context).setContentTitle(context.getString(R.string.notification_sent) + person));
	}

	public static void onMessageDelivered(final Context context, final String threadId, final String person)
	{
		post(context, threadId, builder(context).setContentTitle(context.getString(R.string.notification_delivered) + person));
	}

	public static void onDeliveryFailed(final Context context, final String person)
	{
		post(context, null, builder(context).setContentTitle(context.getString(R.string.notification_delivery_failed) + person));
	}

	/** Tapping it sends the stored message (smsUri, when there is one) again. */
	public static void onSendFailed(final Context context, final String threadId, final String person, final String smsUri, final String errMsg)
	{
		final Notification.Builder b = builder(context).setContentTitle(context.getString(R.string.notification_send_failed) + person).setContentText(errMsg);
		if (smsUri != null)
		{
			final Intent resend = new Intent(context, MainService.class);
			resend.putExtra("ACTION", "RESEND");
			resend.putExtra("SMS_URI", smsUri);
			resend.putExtra("PERSON", person);
			resend.putExtra("THREAD_ID", threadId);
			b.setContentIntent(PendingIntent.getForegroundService(context, smsUri.hashCode(), resend,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		post(context, threadId, b);
	}

	/** A message received from person (a name or number), on the incoming channel. */
	public static void onMessageReceived(final Context context, final String threadId, final String person, final String text)
	{
		NotificationChannels.register(context, null, null, null,
				new NotificationChannel(INCOMING, context.getString(R.string.notification_channel_incoming), NotificationManager.IMPORTANCE_HIGH));
		post(context, threadId, new Notification.Builder(context, INCOMING).setSmallIcon(R.drawable.notification_sms).setAutoCancel(true)
				.setContentTitle(person).setContentText(text));
	}

	/** Clears the app's message notifications, so that the chathead about to open is in view. */
	public static void prepareChatheadOpen(final Context context)
	{
		context.getSystemService(NotificationManager.class).cancelAll();
	}

	private static void post(final Context context, final String threadId, final Notification.Builder b)
	{
		context.getSystemService(NotificationManager.class).notify(CHANNEL, threadId == null ? 0 : threadId.hashCode(), b.build());
	}
}
