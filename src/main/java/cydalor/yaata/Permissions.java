package cydalor.yaata;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Which of the app's runtime permissions are granted.
 */
public final class Permissions
{
	private static final String[] SMS = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};

	/** Sending, receiving and reading SMS. */
	public static boolean hasSmsPermissions(final Context context)
	{
		return allGranted(context, SMS);
	}

	/** The SMS permissions and the contacts, which the app needs to work. */
	public static boolean hasRequiredPermissions(final Context context)
	{
		return hasSmsPermissions(context) && allGranted(context, new String[]{Manifest.permission.READ_CONTACTS});
	}

	/** Every permission that the app's manifest asks for. */
	public static boolean hasFullAccess(final Context context)
	{
		try
		{
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			return info.requestedPermissions == null || allGranted(context, info.requestedPermissions);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	private static boolean allGranted(final Context context, final String[] permissions)
	{
		for (final String permission : permissions)
		{
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		return true;
	}
}
