package cydalor.yaata;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.ContactsContract;
import android.telephony.SubscriptionManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import cydalor.yaata.chat.ContactResolver;
import cydalor.yaata.chat.Conversation;

import host.ContactsProvider;
import host.TelephonyProvider;

/**
 * The phone the sending tests run on: the telephony and contacts stand-ins, and two SIMs, so that
 * SimHelper sends through subscription 1's SmsManager (the default one needs a telephony service),
 * with no conversation cached from an earlier test.
 */
public final class TestHost
{
	public static void install(final Context app)
	{
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
				SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
		Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// the new provider numbers its threads from 1 again: drop conversations cached by earlier tests
		for (int id = 1; id < 10; id++)
		{
			final Conversation c = ContactResolver.getInstance().get(Integer.toString(id));
			if (c != null)
			{
				c.invalidate();
			}
		}
	}
}
