package cydalor.yaata;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import cydalor.yaata.util.Features;

/**
 * Creates the app's notification channels (Android 8 on; before that there are none).
 */
public final class NotificationChannels
{
	/**
	 * Registers channel, in the group groupId (created as groupName) when one is given, with
	 * sound when one is given.
	 */
	public static void register(final Context context, final String groupId, final CharSequence groupName, final Uri sound, final NotificationChannel channel)
	{
		if (!Features.isOreoOrLater())
		{
			return;
		}
		final NotificationManager manager = context.getSystemService(NotificationManager.class);
		if (groupId != null)
		{
			manager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
			channel.setGroup(groupId);
		}
		if (sound != null)
		{
			channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
		}
		manager.createNotificationChannel(channel);
	}
}
