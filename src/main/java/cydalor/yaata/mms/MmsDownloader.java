package cydalor.yaata.mms;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import cydalor.yaata.DraftStore;
import cydalor.yaata.Log;
import cydalor.yaata.Notifications;
import cydalor.yaata.chat.ChatLookup;

/**
 * Stores a downloaded MMS (its M-Retrieve.conf) in the MMS inbox of its sender's thread, or marks
 * its download failed.
 */
public final class MmsDownloader
{
	/** The status (Telephony.Mms.STATUS) of a notification whose download failed, as the platform's DownloadManager.STATE_PERMANENT_FAILURE. */
	public static final int STATE_PERMANENT_FAILURE = 0x87;

	/** The extra, in a platform download's downloadedIntent, that holds the DownloadRequest. */
	public static final String EXTRA_REQUEST = "DOWNLOAD_REQUEST";

	/** One MMS to download: the M-Notification.ind row in the MMS inbox that announced it, and where the MMSC serves it. */
	public static class DownloadRequest implements Serializable
	{
		/** content://mms/ID of the M-Notification.ind; marked failed when the download fails, removed once the message is stored. */
		public final String notificationUri;
		/** The notification's X-Mms-Content-Location. */
		public final String contentLocation;

		public DownloadRequest(final String notificationUri, final String contentLocation)
		{
			this.notificationUri = notificationUri;
			this.contentLocation = contentLocation;
		}
	}

	/**
	 * Stores what a platform download (SmsManager.downloadMultimediaMessage) wrote. Its downloadedIntent
	 * comes back with the result code, the Uri that the PDU was written to as its data and the request
	 * under EXTRA_REQUEST.
	 */
	public static void handleApiDownload(final Context context, final Intent intent, final int resultCode, final boolean notify)
	{
		final DownloadRequest request = (DownloadRequest) intent.getSerializableExtra(EXTRA_REQUEST);
		if (resultCode != Activity.RESULT_OK)
		{
			Log.info("MMS download failed: " + resultCode);
			markFailed(context, request);
			return;
		}
		try (InputStream in = context.getContentResolver().openInputStream(intent.getData()))
		{
			store(context, request, in, notify);
		}
		catch (final IOException e)
		{
			Log.info("MMS download not readable: " + e);
			markFailed(context, request);
		}
	}

	/** Parses the M-Retrieve.conf, stores it in place of the request's notification and posts the incoming-message notification. */
	static void store(final Context context, final DownloadRequest request, final InputStream in, final boolean notify) throws IOException
	{
		final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			pdu.write(buffer, 0, n);
		}
		final GenericPdu conf = new PduParser(pdu.toByteArray(), true).parse();
		if (!(conf instanceof RetrieveConf))
		{
			throw new IOException("not an M-Retrieve.conf");
		}
		final Uri uri;
		try
		{
			uri = PduPersister.getPduPersister(context).persist(conf, Telephony.Mms.Inbox.CONTENT_URI, true, false, null);
		}
		catch (final MmsException e)
		{
			throw new IOException(e);
		}
		context.getContentResolver().delete(Uri.parse(request.notificationUri), null, null);
		if (notify)
		{
			try (Cursor c = context.getContentResolver().query(uri, new String[]{"_id", Telephony.Mms.THREAD_ID}, null, null, null))
			{
				c.moveToFirst();
				Notifications.onMessageReceived(context, Integer.toString(DraftStore.getThreadId(c)),
						ChatLookup.get(context, conf.getFrom() == null ? null : conf.getFrom().getString()).getDisplayName(), DraftStore.getBody(context, c));
			}
		}
	}

	/** Marks the request's notification failed. */
	static void markFailed(final Context context, final DownloadRequest request)
	{
		final ContentValues values = new ContentValues();
		values.put(Telephony.Mms.STATUS, STATE_PERMANENT_FAILURE);
		context.getContentResolver().update(Uri.parse(request.notificationUri), values, null, null);
	}
}
