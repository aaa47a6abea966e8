/*
 * Stand-in for AndroidX NotificationCompat: its Builder, with the calls the services make, built on
 * the framework's Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat
{
	private NotificationCompat()
	{
	}

	/** Collects a notification's parts; build() builds it. */
	public static class Builder
	{
		private final Context context;
		private String channelId;
		private int priority;
		private PendingIntent contentIntent;
		private int icon;
		private CharSequence title;
		private CharSequence text;
		private boolean ongoing;
		private long when = System.currentTimeMillis();

		public Builder(final Context context)
		{
			this.context = context;
		}

		public Builder setChannelId(final String channelId)
		{
			this.channelId = channelId;
			return this;
		}

		/** Notification.PRIORITY_*. */
		public Builder setPriority(final int priority)
		{
			this.priority = priority;
			return this;
		}

		public Builder setContentIntent(final PendingIntent intent)
		{
			contentIntent = intent;
			return this;
		}

		public Builder setSmallIcon(final int icon)
		{
			this.icon = icon;
			return this;
		}

		public Builder setContentTitle(final CharSequence title)
		{
			this.title = title;
			return this;
		}

		public Builder setContentText(final CharSequence text)
		{
			this.text = text;
			return this;
		}

		public Builder setOngoing(final boolean ongoing)
		{
			this.ongoing = ongoing;
			return this;
		}

		public Builder setWhen(final long when)
		{
			this.when = when;
			return this;
		}

		@SuppressWarnings("deprecation")
		public Notification build()
		{
			// The framework Builder that takes a channel id exists only from API 26, whereas
			// AndroidX's NotificationCompat also builds on older Android versions.
			return new Notification.Builder(context, channelId)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setPriority(priority)
				.setOngoing(ongoing)
				.setWhen(when)
				.build();
		}
	}
}
