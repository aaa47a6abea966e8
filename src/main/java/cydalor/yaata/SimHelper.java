/*
 * Chooses which SIM subscription sends SMS and stores the user's SIM choice. A global slot is kept
 * under "pref_sim_slot" in the default preferences. Each phone number can also have its own
 * enabled flag and slot, in a preferences file named from PrefNames.forPhone plus "simSlot".
 * getSmsManager and getSubscriptionIdOrDefault turn a number into a slot through getSimSlot, then
 * into a subscription id through SubscriptionManager, and fall back to the default SmsManager.
 * Lookups catch every Throwable and answer -1 or null instead.
 */
package cydalor.yaata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import java.util.List;

import cydalor.yaata.util.Features;

public final class SimHelper
{
	/**
	 * True only when the active subscription list has two or more entries; a null list,
	 * Features.supportsSubscriptions() being false, or any Throwable from the lookup gives false.
	 */
	public static boolean hasMultipleSims(final Context context)
	{
		if (Features.supportsSubscriptions())
		{
			try
			{
				final List<SubscriptionInfo> infos = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
				return (infos != null) && (infos.size() >= 2);
			}
			catch (final Throwable th)
			{
			}
		}
		return false;
	}

	/**
	 * Returns null when Features.supportsSubscriptions() is false or the lookup throws, so callers
	 * must check for null.
	 */
	public static List<SubscriptionInfo> getActiveSubscriptions(final Context context)
	{
		List<SubscriptionInfo> list = null;
		if (Features.supportsSubscriptions())
		{
			final SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
			try
			{
				list = subscriptionManager.getActiveSubscriptionInfoList();
			}
			catch (final Throwable e)
			{
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * With two or more SIMs the manager is bound to the subscription chosen for phoneNumber; a -1
	 * id, a single SIM or any Throwable falls back to SmsManager.getDefault().
	 */
	public static SmsManager getSmsManager(final Context context, final String phoneNumber)
	{
		SmsManager smsManager = null;
		try
		{
			if (hasMultipleSims(context) && Features.supportsSubscriptions())
			{
				int subscriptionId = getSubscriptionIdForPhone(context, phoneNumber);
				if (subscriptionId == -1)
				{
					smsManager = SmsManager.getDefault();
				}
				else
				{
					smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
				}
			}
			else
			{
				smsManager = SmsManager.getDefault();
			}
		}
		catch (final Throwable t)
		{
			t.printStackTrace();
			smsManager = null;
		}
		// Reached with null after a caught Throwable, so the caller still gets the default
		// manager.
		if (smsManager == null)
		{
			smsManager = SmsManager.getDefault();
		}
		return smsManager;
	}

	private static SubscriptionInfo getSubscriptionInfo(final Context context, final int subscriptionId)
	{
		if (Features.supportsSubscriptions())
		{
			SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
			try
			{
				return subscriptionManager.getActiveSubscriptionInfo(subscriptionId);
			}
			catch (final Throwable e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Unlike getSubscriptionIdForPhone, a single-SIM device still yields a real id, taken from the
	 * default SmsManager; -1 means no subscription support or a failed lookup.
	 */
	public static int getSubscriptionIdOrDefault(final Context context, final String phoneNr)
	{
		try
		{
			if (!Features.supportsSubscriptions())
			{
				return -1;
			}
			if (hasMultipleSims(context))
			{
				return getSubscriptionIdForPhone(context, phoneNr);
			}
			else
			{
				SmsManager smsManager = SmsManager.getDefault();
				return smsManager.getSubscriptionId();
			}
		}
		catch (final Throwable t)
		{
			t.printStackTrace();
		}
		return -1;
	}

	/**
	 * Maps the number to a slot with getSimSlot, then to that slot's active subscription. If the
	 * slot holds no active SIM, the lookup returns null and the dereference throws; that is caught
	 * and becomes -1.
	 */
	public static int getSubscriptionIdForPhone(final Context context, final String phoneNumber)
	{
		if (! (hasMultipleSims(context) && Features.supportsSubscriptions()))
		{
			return -1;
		}
		final int simSlot = getSimSlot(context, phoneNumber);

		final SubscriptionManager subscriptionManager = SubscriptionManager.from(context);

		try
		{
			return subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(simSlot).getSubscriptionId();
		}
		catch (final Throwable t)
		{
			t.printStackTrace();
		}
		return -1;
	}

	public static int getSubscriptionIdForSlot(final Context context, final int slot)
	{
		if (Features.supportsSubscriptions())
		{
			SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
			SubscriptionInfo subscriptionInfo = null;
			try
			{
				subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
			}
			catch (final Throwable e)
			{
				e.printStackTrace();
			}
			if (subscriptionInfo != null)
			{
				return subscriptionInfo.getSubscriptionId();
			}
		}
		return -1;
	}

	public static int getSlotIndexForSubscription(final Context context, final int subscriptionId)
	{
		if (Features.supportsSubscriptions())
		{
			SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
			SubscriptionInfo subscriptionInfo = null;
			try
			{
				subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionId);
			}
			catch (final Throwable e)
			{
				e.printStackTrace();
			}
			if (subscriptionInfo != null)
			{
				return subscriptionInfo.getSimSlotIndex();
			}
		}
		return -1;
	}

	/**
	 * Adds one to the zero-based slot index and appends the display name: slot 1 named Work gives
	 * "SIM 2: Work", and an empty name gives just "SIM 2". Negative or unknown ids give null.
	 */
	public static String getSimLabel(final Context context, final int subscriptionId)
	{
		String info = null;
		if (subscriptionId >= 0)
		{
			SubscriptionInfo subscriptionInfo = getSubscriptionInfo(context, subscriptionId);
			if (subscriptionInfo != null)
			{
				info = "SIM " + (subscriptionInfo.getSimSlotIndex() + 1)
							+ (TextUtils.isEmpty(subscriptionInfo.getDisplayName()) ? "" : ": " + subscriptionInfo.getDisplayName())
							;
			}
		}
		return info;
	}

	/**
	 * Starts from the global slot (0 if never set) and lets an enabled per-number setting override
	 * it; an empty number keeps the global slot.
	 */
	public static int getSimSlot(final Context context, final String phoneNumber)
	{
		if (! (hasMultipleSims(context) && Features.supportsSubscriptions()))
		{
			return -1;
		}
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int simSlot = sp.getInt("pref_sim_slot", 0);
		if (TextUtils.isEmpty(phoneNumber))
		{
			return simSlot;
		}
		else
		{
			return getSimSlotOrDefault(context, phoneNumber, simSlot);
		}
	}

	/**
	 * The per-number slot is read only while that number's "pref_is_enabled" flag is true;
	 * otherwise defaultValue is kept even if a slot was stored.
	 */
	private static int getSimSlotOrDefault(final Context context, final String phoneNumber, final int defaultValue)
	{
		int simSlot = defaultValue;
		if (! TextUtils.isEmpty(phoneNumber))
		{
			final SharedPreferences sp = context.getSharedPreferences(PrefNames.forPhone(phoneNumber) + "simSlot", Context.MODE_PRIVATE);

			final boolean simEnabled = (isSimEnabled(context, phoneNumber));
			if (simEnabled)
			{
				simSlot = sp.getInt("pref_sim_slot", defaultValue);
			}
		}
		return simSlot;
	}

	public static boolean isSimEnabled(final Context context, final String phoneNumber)
	{
		final SharedPreferences sp = context.getSharedPreferences(PrefNames.forPhone(phoneNumber) + "simSlot", Context.MODE_PRIVATE);
		// Numbers that were never configured read as disabled.
		return sp.getBoolean("pref_is_enabled", false);
	}

	/**
	 * Writes the flag and the slot together with apply(), which finishes asynchronously; an empty
	 * number is ignored.
	 */
	public static void setSimConfig(final Context context, final String phoneNumber, final boolean isEnabled, final int simSlot)
	{
		if (! TextUtils.isEmpty(phoneNumber))
		{
			final SharedPreferences sp = context.getSharedPreferences(PrefNames.forPhone(phoneNumber) + "simSlot", Context.MODE_PRIVATE);
			sp.edit()
					.putBoolean("pref_is_enabled", isEnabled)
					.putInt("pref_sim_slot", simSlot)
					.apply();
		}
	}

	/**
	 * Writes to the number's own setting only when that setting is already enabled. For an empty
	 * number, or one without an enabled override, the global slot changes instead, and that
	 * affects every number with no override.
	 */
	public static void setSimSlot(final Context context, final int simSlot, final String phoneNumber)
	{
		if (! TextUtils.isEmpty(phoneNumber) && isSimEnabled(context, phoneNumber))
		{
			setSimConfig(context, phoneNumber, true, simSlot);
		}
		else
		{
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit()
					.putInt("pref_sim_slot", simSlot)
					.apply();
		}
	}

	/**
	 * Unlike the other lookups, this does not check Features.supportsSubscriptions(). An inactive
	 * id makes getActiveSubscriptionInfo return null, and the exception that follows is caught so
	 * null is returned.
	 */
	public static String getPhoneNumber(final Context context, final int subscriptionId)
	{
		String phone = null;
		try
		{
			final SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
			phone = subscriptionManager.getActiveSubscriptionInfo(subscriptionId).getNumber();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
		return phone;
	}
}
