/*
 * Stand-in for AndroidX NotificationCompat under its short name: its Builder (d_2), whose fields and
 * one-letter calls the services use, built on the framework's Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class h
{
	private h()
	{
	}

	/** Collects a notification's parts; d() builds it. */
	public static class d_2
	{
		/** Channel id. */
		public String I;
		/** Priority (Notification.PRIORITY_*). */
		public int l;
		/** Intent sent when the notification is tapped. */
		public PendingIntent f;

		private final Context context;
		private int icon;
		private CharSequence title;
		private CharSequence text;
		private int flags;
		private long when = System.currentTimeMillis();

		public d_2(final Context context, final byte unused)
		{
			this.context = context;
		}

		/** Small icon. */
		public d_2 a(final int icon)
		{
			this.icon = icon;
			return this;
		}

		/** Title. */
		public d_2 a(final CharSequence title)
		{
			this.title = title;
			return this;
		}

		/** Text. */
		public d_2 b(final CharSequence text)
		{
			this.text = text;
			return this;
		}

		/** Sets or clears a Notification.FLAG_* bit. */
		public d_2 a(final int mask, final boolean value)
		{
			flags = value ? flags | mask : flags & ~mask;
			return this;
		}

		/** Time shown. */
		public d_2 a(final long when)
		{
			this.when = when;
			return this;
		}

		/** Builds the notification. */
		@SuppressWarnings("deprecation")
		public Notification d()
		{
			final Notification n = new Notification.Builder(context, I)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(f)
				.setPriority(l)
				.setWhen(when)
				.build();
			n.flags |= flags;
			return n;
		}
	}
}
