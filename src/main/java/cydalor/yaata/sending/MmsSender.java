/*
 * Builds an M-Send.req and mirrors it as an MMS outbox row with addr and part rows before
 * composing the PDU into a cache file. The row comes first because its id names the file and is
 * the data of the SentReceiver intent. Any exception stops the remaining steps and is only logged.
 */
package cydalor.yaata.sending;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import cydalor.yaata.Log;
import cydalor.yaata.SimHelper;
import cydalor.yaata.compose.ComposeFragment;
import cydalor.yaata.receiver.sent.SentReceiver;
import cydalor.yaata.threads.RecentRecipients;

/**
 * Sends an MMS: an M-Send.req made with the framework's PduComposer, kept in the telephony
 * provider's MMS outbox, and handed to the SmsManager through MmsFileProvider. SentReceiver gets
 * the result ("MMS_SENT").
 */
public final class MmsSender
{
	/** One MMS to the comma-separated addresses, in threadId; failures are logged. */
	public static void send(final Context context, final String threadId, final String addressCsv, final String person, final String subject, final String text,
			final List<ComposeFragment.Attachment> attachments)
	{
		try
		{
			final ContentResolver resolver = context.getContentResolver();
			// Addresses are split on commas without trimming, and each becomes one To header and
			// later one addr row.
			final String[] to = addressCsv.split(",");
			final SendReq req = new SendReq();
			for (final String address : to)
				req.addTo(new EncodedStringValue(address));
			if (!TextUtils.isEmpty(subject))
				req.setSubject(new EncodedStringValue(subject));
			req.setDate(System.currentTimeMillis() / 1000);
			req.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes());
			// Expiry is relative, in seconds: 7 × 24 × 3600 = 604800, one week.
			req.setExpiry(7 * 24 * 3600);
			req.setPriority(PduHeaders.PRIORITY_NORMAL);
			final PduBody body = new PduBody();
			// An empty text adds no text part, so the body may hold only attachments.
			if (!TextUtils.isEmpty(text))
				body.addPart(part("text/plain", "text_0.txt", text.getBytes(StandardCharsets.UTF_8)));
			for (int i = 0; i < attachments.size(); i++)
			{
				try (InputStream in = resolver.openInputStream(attachments.get(i).uri))
				{
					// Each attachment is read fully into memory; the i-th is named file_i, so the
					// first is file_0.
					body.addPart(part(attachments.get(i).mimeType, "file_" + i, readAll(in)));
				}
			}
			// The message size is the sum of the parts' data lengths, e.g. 5 bytes of text plus a
			// 2000-byte image gives 2005; headers are not counted.
			long size = 0;
			for (int i = 0; i < body.getPartsNum(); i++)
				size += body.getPart(i).getData().length;
			req.setBody(body);
			req.setMessageSize(size);
			final Uri mmsUri = store(resolver, threadId, to, subject, body, size);
			final File file = new File(MmsFileProvider.dir(context), mmsUri.getLastPathSegment() + ".pdu");
			try (OutputStream out = new FileOutputStream(file))
			{
				out.write(new PduComposer(context, req).make());
			}
			final Uri contentUri = MmsFileProvider.uriFor(file.getName());
			// Grants read access on this one URI to the com.android.phone package, so it can open
			// the file through MmsFileProvider.
			context.grantUriPermission("com.android.phone", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The row Uri as intent data keeps the PendingIntents of different messages apart,
			// since request code 2 is shared and FLAG_UPDATE_CURRENT would otherwise overwrite the
			// extras of a pending one; FLAG_MUTABLE lets SmsManager add its result to the intent.
			final Intent sent = new Intent(context, SentReceiver.class).setData(mmsUri)
				.putExtra("MMS_SENT", true).putExtra("SMSURI", mmsUri.toString()).putExtra("THREAD_ID", threadId).putExtra("PERSON", person);
			// The SmsManager, and so the SIM, is chosen by the first address only.
			SimHelper.getSmsManager(context, to[0]).sendMultimediaMessage(context, contentUri, null, null,
				PendingIntent.getBroadcast(context, 2, sent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
			Log.info("Sending/MMS handed to SmsManager");
			// Reached only when nothing above threw, so a send that failed before the handover is
			// not added to the recent recipients.
			RecentRecipients.add(context, addressCsv);
		}
		catch (final Exception e)
		{
			Log.info("Sending/MMS not sent: " + e);
		}
	}

	private static PduPart part(final String contentType, final String location, final byte[] data)
	{
		final PduPart part = new PduPart();
		part.setContentType(contentType.getBytes());
		part.setContentLocation(location.getBytes());
		// The Content-ID is the location in angle brackets, e.g. <file_0>.
		part.setContentId(("<" + location + ">").getBytes());
		// Every text/ type is marked UTF-8 in the PDU, while store writes a charset only for
		// text/plain rows.
		if (contentType.startsWith("text/"))
			part.setCharset(CharacterSets.UTF_8);
		part.setData(data);
		return part;
	}

	/** The outbox row with its addresses and parts; returns its content://mms/ID. */
	private static Uri store(final ContentResolver resolver, final String threadId, final String[] to, final String subject, final PduBody body, final long size) throws Exception
	{
		final ContentValues values = new ContentValues();
		// A non-numeric threadId throws NumberFormatException here, which send catches.
		values.put(Telephony.Mms.THREAD_ID, Long.parseLong(threadId));
		values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000);
		values.put(Telephony.Mms.MESSAGE_TYPE, PduHeaders.MESSAGE_TYPE_SEND_REQ);
		values.put(Telephony.Mms.SUBJECT, subject);
		values.put(Telephony.Mms.SUBJECT_CHARSET, CharacterSets.UTF_8);
		values.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
		values.put(Telephony.Mms.MESSAGE_SIZE, size);
		values.put(Telephony.Mms.READ, 1);
		values.put(Telephony.Mms.SEEN, 1);
		final Uri mmsUri = resolver.insert(Telephony.Mms.Outbox.CONTENT_URI, values);
		final String id = mmsUri.getLastPathSegment();
		for (final String address : to)
		{
			final ContentValues addr = new ContentValues();
			addr.put(Telephony.Mms.Addr.ADDRESS, address);
			addr.put(Telephony.Mms.Addr.TYPE, PduHeaders.TO);
			addr.put(Telephony.Mms.Addr.CHARSET, CharacterSets.UTF_8);
			resolver.insert(Uri.parse("content://mms/" + id + "/addr"), addr);
		}
		for (int i = 0; i < body.getPartsNum(); i++)
		{
			final PduPart part = body.getPart(i);
			final String contentType = new String(part.getContentType());
			final ContentValues row = new ContentValues();
			row.put(Telephony.Mms.Part.SEQ, i);
			row.put(Telephony.Mms.Part.CONTENT_TYPE, contentType);
			row.put(Telephony.Mms.Part.CONTENT_LOCATION, new String(part.getContentLocation()));
			// text/plain parts are kept inline in the part row's TEXT column; every other type
			// gets its bytes written through the provider after the row is inserted, as the output
			// stream needs the new part's Uri.
			if (contentType.equals("text/plain"))
			{
				row.put(Telephony.Mms.Part.CHARSET, CharacterSets.UTF_8);
				row.put(Telephony.Mms.Part.TEXT, new String(part.getData(), StandardCharsets.UTF_8));
			}
			final Uri partUri = resolver.insert(Uri.parse("content://mms/" + id + "/part"), row);
			if (!contentType.equals("text/plain"))
			{
				try (OutputStream out = resolver.openOutputStream(partUri))
				{
					out.write(part.getData());
				}
			}
		}
		return mmsUri;
	}

	private static byte[] readAll(final InputStream in) throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
