package cydalor.yaata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import cydalor.yaata.chat.ChatInfo;

/**
 * Reads and writes the telephony provider for threads: their drafts, messages, recipients and
 * the rows of a message cursor. Thread ids travel as strings.
 */
public final class DraftStore
{
	/** The provider URIs that are not constants of Telephony. */
	public static final class SmsUris
	{
		/** One row per thread (_id, recipient_ids, date, snippet, message_count). */
		public static final Uri THREADS_URI = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
	}

	private static final String[] PROJECTION = {"_id", "transport_type", "thread_id", "address", "body", "date", "normalized_date", "type", "msg_box", "status", "read"};

	private static final String DRAFT_WHERE = Telephony.Sms.THREAD_ID + " = ? AND " + Telephony.Sms.TYPE + " = " + Telephony.Sms.MESSAGE_TYPE_DRAFT;

	/** The columns read from a thread's messages (content://mms-sms/conversations/ID). */
	public static String[] getProjection(final Context context, final String threadId)
	{
		return PROJECTION.clone();
	}

	public static int getMessageId(final Cursor cursor)
	{
		return cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	}

	public static int getThreadId(final Cursor cursor)
	{
		return cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
	}

	/** The row's text; for an MMS row without a body, the text of its text parts. */
	public static String getBody(final Context context, final Cursor cursor)
	{
		final int i = cursor.getColumnIndex("body");
		final String body = i < 0 ? null : cursor.getString(i);
		if (body != null)
		{
			return body;
		}
		final StringBuilder text = new StringBuilder();
		try (Cursor parts = context.getContentResolver().query(Uri.parse("content://mms/" + getMessageId(cursor) + "/part"),
				new String[]{Telephony.Mms.Part.TEXT}, Telephony.Mms.Part.CONTENT_TYPE + " = 'text/plain'", null, null))
		{
			while (parts != null && parts.moveToNext())
			{
				text.append(parts.getString(0));
			}
		}
		return text.toString();
	}

	/** The row's date in milliseconds. */
	public static long getDate(final Cursor cursor)
	{
		return cursor.getLong(cursor.getColumnIndexOrThrow("date"));
	}

	public static String formatDate(final long date, final SimpleDateFormat format)
	{
		return format.format(new Date(date));
	}

	/** True when the thread's SMS with this body was received. */
	public static boolean isIncoming(final Context context, final String threadId, final String body)
	{
		try (Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms.TYPE},
				Telephony.Sms.THREAD_ID + " = ? AND " + Telephony.Sms.BODY + " = ?", new String[]{threadId, body}, null))
		{
			return c != null && c.moveToFirst() && c.getInt(0) == Telephony.Sms.MESSAGE_TYPE_INBOX;
		}
	}

	public static boolean hasDraft(final Context context, final String threadId)
	{
		return getDraft(context, threadId) != null;
	}

	/** The thread's draft text, or null. */
	public static String getDraft(final Context context, final String threadId)
	{
		try (Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms.BODY},
				DRAFT_WHERE, new String[]{threadId}, null))
		{
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Stores msg as the thread's draft (callers delete the old one first). */
	public static void saveDraft(final Context context, final String threadId, final String msg)
	{
		final ContentValues values = new ContentValues();
		values.put(Telephony.Sms.THREAD_ID, Long.parseLong(threadId));
		values.put(Telephony.Sms.ADDRESS, getFirstAddress(context, threadId));
		values.put(Telephony.Sms.BODY, msg);
		values.put(Telephony.Sms.DATE, System.currentTimeMillis());
		context.getContentResolver().insert(Telephony.Sms.Draft.CONTENT_URI, values);
	}

	public static void deleteDraft(final Context context, final String threadId)
	{
		context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, DRAFT_WHERE, new String[]{threadId});
	}

	/** The number of SMS and MMS in the thread. */
	public static int getMessageCount(final Context context, final String threadId)
	{
		try (Cursor c = context.getContentResolver().query(Uri.withAppendedPath(Telephony.Threads.CONTENT_URI, threadId),
				new String[]{"_id"}, null, null, null))
		{
			return c == null ? 0 : c.getCount();
		}
	}

	/** Deletes the thread with all its messages. */
	public static void deleteThread(final Context context, final String threadId)
	{
		context.getContentResolver().delete(Uri.withAppendedPath(Telephony.Threads.CONTENT_URI, threadId), null, null);
	}

	/** Gets or creates the thread of these comma-separated addresses. */
	public static String getThreadIdForAddresses(final Context context, final String addressCsv)
	{
		final HashSet<String> addresses = new HashSet<>();
		for (final String a : addressCsv.split(","))
		{
			if (!TextUtils.isEmpty(a.trim()))
			{
				addresses.add(ChatInfo.normalizeAddress(a));
			}
		}
		return Long.toString(Telephony.Threads.getOrCreateThreadId(context, addresses));
	}

	/**
	 * The thread whose recipients are exactly these comma-separated addresses, or null when there
	 * is none. Creates nothing.
	 */
	public static String getThreadIdForAddress(final Context context, final String addressCsv)
	{
		final String[] parts = addressCsv.split(",");
		final long[] ids = new long[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			try (Cursor c = context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"), new String[]{"_id"},
					"address = ?", new String[]{ChatInfo.normalizeAddress(parts[i])}, null))
			{
				if (c == null || !c.moveToFirst())
				{
					return null;
				}
				ids[i] = c.getLong(0);
			}
		}
		Arrays.sort(ids);
		final StringBuilder recipients = new StringBuilder();
		for (final long id : ids)
		{
			recipients.append(recipients.length() == 0 ? "" : " ").append(id);
		}
		try (Cursor c = context.getContentResolver().query(SmsUris.THREADS_URI, new String[]{"_id"},
				"recipient_ids = ?", new String[]{recipients.toString()}, null))
		{
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The address of the thread's first recipient, or null. */
	public static String getFirstAddress(final Context context, final String threadId)
	{
		final String ids = getRecipientIds(context, threadId);
		return TextUtils.isEmpty(ids) ? null : getAddressForRecipientId(context, ids.split(" ")[0]);
	}

	/** The thread's recipient ids, space-separated, or null. */
	public static String getRecipientIds(final Context context, final String threadId)
	{
		try (Cursor c = context.getContentResolver().query(SmsUris.THREADS_URI, new String[]{"recipient_ids"},
				"_id = ?", new String[]{threadId}, null))
		{
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The address stored under a recipient id, or null. */
	public static String getAddressForRecipientId(final Context context, final String recipientId)
	{
		try (Cursor c = context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-address/" + recipientId),
				new String[]{"address"}, null, null, null))
		{
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The delivery status of a stored SMS; 0 (complete) when the row is gone. */
	public static int getStatus(final Context context, final Uri smsUri)
	{
		try (Cursor c = context.getContentResolver().query(smsUri, new String[]{Telephony.Sms.STATUS}, null, null, null))
		{
			return c != null && c.moveToFirst() ? c.getInt(0) : Telephony.Sms.STATUS_COMPLETE;
		}
	}
}
