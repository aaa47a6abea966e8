package cydalor.yaata.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.lifeapps.android.sms.lifemessages.chats.R;

import cydalor.yaata.Notifications;
import cydalor.yaata.QuickReply;

/**
 * Background work started by intents whose "ACTION" names it. "RESEND" sends the stored SMS
 * "SMS_URI" again, through the SIM of "PHONE_NR" when given.
 */
public class MainService extends IntentService
{
	public MainService()
	{
		super(MainService.class.getSimpleName());
	}

	/** Starts the service in the foreground, as it may be started while the app is in the background. */
	public static void start(final Context context, final Intent in)
	{
		ContextCompat.startForegroundService(context, in);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(8, Notifications.builder(this).setContentTitle(getString(R.string.notification_sending)).build());
	}

	@Override
	protected void onHandleIntent(final Intent in)
	{
		if (in == null || !"RESEND".equals(in.getStringExtra("ACTION")) || TextUtils.isEmpty(in.getStringExtra("SMS_URI")))
		{
			return;
		}
		final Uri smsUri = Uri.parse(in.getStringExtra("SMS_URI"));
		// PERSON comes as SentReceiver pads it (" name."); the next report pads it again
		String person = in.getStringExtra("PERSON");
		if (person != null && person.startsWith(" ") && person.endsWith("."))
		{
			person = person.substring(1, person.length() - 1);
		}
		try (Cursor c = getContentResolver().query(smsUri, new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY}, null, null, null))
		{
			if (c != null && c.moveToFirst())
			{
				final String phone = in.getStringExtra("PHONE_NR");
				QuickReply.send(this, TextUtils.isEmpty(phone) ? c.getString(0) : phone, smsUri, c.getString(0), c.getString(1), person, in.getStringExtra("THREAD_ID"));
			}
		}
	}
}
