package cydalor.yaata.util;

import android.app.role.RoleManager;
import android.content.Context;
import android.os.Build;
import android.provider.Telephony;

/**
 * What the device and the app's standing on it allow.
 */
public final class Features
{
	/** Subscription ids and per-subscription SmsManagers (Android 5.1 on). */
	public static boolean supportsSubscriptions()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	/** Notification channels (Android 8 on). */
	public static boolean isOreoOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/** True while this app is the default SMS app. */
	public static boolean isDefaultSmsApp(final Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			final RoleManager roleManager = context.getSystemService(RoleManager.class);
			if (roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_SMS))
			{
				return true;
			}
		}
		return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
	}
}
