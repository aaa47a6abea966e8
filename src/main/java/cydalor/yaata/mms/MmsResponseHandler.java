/*
 * Updates the MMS row in the telephony provider after a send attempt, moving it to the sent or
 * failed box, and turns an M-Send.conf response status into a short text. Both markSent and
 * markFailed go through update, which writes the values and then calls invalidate on the thread's
 * Conversation when ContactResolver has one.
 */
package cydalor.yaata.mms;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.SendConf;

import java.nio.charset.StandardCharsets;

import cydalor.yaata.chat.Conversation;
import cydalor.yaata.chat.ContactResolver;

/**
 * Records what the MMSC answered to a sent MMS (its M-Send.conf).
 */
public final class MmsResponseHandler
{
	/** Moves the MMS to the sent box with the response status and the message id the MMSC gave. */
	public static void markSent(final Context context, final Uri mmsUri, final SendConf response, final String threadId)
	{
		final ContentValues values = new ContentValues();
		values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_SENT);
		values.put(Telephony.Mms.RESPONSE_STATUS, response.getResponseStatus());
		if (response.getMessageId() != null)
		{
			// The message id is raw bytes; ISO-8859-1 maps each byte to exactly one char, so no
			// byte is lost or replaced.
			values.put(Telephony.Mms.MESSAGE_ID, new String(response.getMessageId(), StandardCharsets.ISO_8859_1));
		}
		update(context, mmsUri, threadId, values);
	}

	/** Moves the MMS to the failed box. */
	public static void markFailed(final Context context, final Uri mmsUri, final String threadId)
	{
		final ContentValues values = new ContentValues();
		values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_FAILED);
		update(context, mmsUri, threadId, values);
	}

	/** The refusal in words, to begin a sentence: "Service denied (130). ". */
	public static String describeError(final SendConf response)
	{
		final int status = response.getResponseStatus();
		final String reason;
		// Any status from the transient-failure code up to, but not including, the
		// permanent-failure code counts as temporary; the service-denied and content-not-accepted
		// codes each have a transient and a permanent form.
		if (status >= PduHeaders.RESPONSE_STATUS_ERROR_TRANSIENT_FAILURE && status < PduHeaders.RESPONSE_STATUS_ERROR_PERMANENT_FAILURE)
		{
			reason = "Temporary failure";
		}
		else if (status == PduHeaders.RESPONSE_STATUS_ERROR_SERVICE_DENIED || status == PduHeaders.RESPONSE_STATUS_ERROR_PERMANENT_SERVICE_DENIED)
		{
			reason = "Service denied";
		}
		else if (status == PduHeaders.RESPONSE_STATUS_ERROR_CONTENT_NOT_ACCEPTED || status == PduHeaders.RESPONSE_STATUS_ERROR_PERMANENT_CONTENT_NOT_ACCEPTED)
		{
			reason = "Content not accepted";
		}
		else
		{
			reason = "Refused";
		}
		// The trailing ". " lets the caller append further text.
		return reason + " (" + status + "). ";
	}

	private static void update(final Context context, final Uri mmsUri, final String threadId, final ContentValues values)
	{
		// Without a row Uri nothing is written, but the conversation is still invalidated.
		if (mmsUri != null)
		{
			context.getContentResolver().update(mmsUri, values, null, null);
		}
		final Conversation c = ContactResolver.getInstance().get(threadId);
		if (c != null)
		{
			c.invalidate();
		}
	}
}
