/*
 * Checks how SimHelper chooses a SIM, using subscriptions set on the shadow SubscriptionManager.
 * With two SIMs, a global slot applies to every phone number unless that number has an enabled
 * override of its own. setSimSlot writes to whichever of the two is in force. With one SIM there
 * is no slot choice at all.
 */
package cydalor.yaata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SimHelperTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Replaces the shadow's active subscriptions, which is all SimHelper sees of the device's
	 * SIMs.
	 */
	private void subscriptions(final SubscriptionInfo... infos)
	{
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
	}

	/**
	 * Builds a SubscriptionInfo that has only the id, the slot index and the display name set.
	 */
	private static SubscriptionInfo sim(final int id, final int slot, final String name)
	{
		return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setDisplayName(name).buildSubscriptionInfo();
	}

	@Test
	public void severalSimsResolveGlobalSlotThenEnabledOverride()
	{
		// Two SIMs: subscription 11 in slot 0 named "Work", and subscription 22 in slot 1 with an
		// empty name.
		subscriptions(sim(11, 0, "Work"), sim(22, 1, ""));
		assertTrue(SimHelper.hasMultipleSims(app));
		// With no setting stored yet, the slot is 0.
		assertEquals(0, SimHelper.getSimSlot(app, "+15550100"));

		// without an override, setSimSlot changes the global slot for every phone
		SimHelper.setSimSlot(app, 1, "+15550100");
		assertEquals(1, SimHelper.getSimSlot(app, "+15550100"));
		// Setting a slot does not turn on the phone's own override.
		assertFalse(SimHelper.isSimEnabled(app, "+15550100"));

		// Once the override is enabled with slot 0, this number uses subscription 11. Another
		// number still follows global slot 1, which is subscription 22.
		SimHelper.setSimConfig(app, "+15550100", true, 0);
		assertEquals(0, SimHelper.getSimSlot(app, "+15550100"));
		assertEquals(1, SimHelper.getSimSlot(app, "+15550199"));
		assertEquals(11, SimHelper.getSubscriptionIdForPhone(app, "+15550100"));
		assertEquals(11, SimHelper.getSmsManager(app, "+15550100").getSubscriptionId());
		assertEquals(22, SimHelper.getSubscriptionIdOrDefault(app, "+15550199"));

		// with an override, setSimSlot writes the phone's own slot only
		SimHelper.setSimSlot(app, 1, "+15550100");
		// With the override on, the number's own slot becomes 1, so its subscription becomes 22.
		assertEquals(22, SimHelper.getSubscriptionIdForPhone(app, "+15550100"));
		SimHelper.setSimConfig(app, "+15550100", false, 0);
		// When the override is turned off, the number falls back to global slot 1.
		assertEquals(1, SimHelper.getSimSlot(app, "+15550100"));

		// Labels are "SIM " followed by slot plus one, with ": name" added only when the name is
		// not empty. An unknown subscription gives null.
		assertEquals("SIM 1: Work", SimHelper.getSimLabel(app, 11));
		assertEquals("SIM 2", SimHelper.getSimLabel(app, 22));
		assertNull(SimHelper.getSimLabel(app, 33));
		assertNull(SimHelper.getPhoneNumber(app, 33));
		assertEquals(1, SimHelper.getSlotIndexForSubscription(app, 22));
		assertEquals(22, SimHelper.getSubscriptionIdForSlot(app, 1));
	}

	@Test
	public void oneSimMeansNoSlotChoice()
	{
		// With only one SIM, even an enabled override naming slot 1 gives -1 and uses the default
		// SmsManager.
		subscriptions(sim(11, 0, "Work"));
		SimHelper.setSimConfig(app, "+15550100", true, 1);
		assertFalse(SimHelper.hasMultipleSims(app));
		assertEquals(-1, SimHelper.getSimSlot(app, "+15550100"));
		assertEquals(-1, SimHelper.getSubscriptionIdForPhone(app, "+15550100"));
		// The SmsManager's subscription is read from its mSubId field through reflection.
		assertEquals(Integer.valueOf(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID), ReflectionHelpers.getField(SimHelper.getSmsManager(app, "+15550100"), "mSubId"));
		assertEquals(-1, SimHelper.getSubscriptionIdForSlot(app, 1));
	}
}
