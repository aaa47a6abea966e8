package cydalor.yaata.compose;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import cydalor.yaata.DraftStore;
import cydalor.yaata.Log;
import cydalor.yaata.QuickReply;
import cydalor.yaata.sending.MmsSender;

/**
 * A written message with its recipients, which waits out the send delay and then goes, from the
 * composer or, when the composer has left the screen, in the background.
 */
public final class PendingSend
{
	/** The context it sends with; the composer hands one over when it pauses. */
	Context context;
	private final String threadId;
	private final boolean mms;
	private final String addressCsv;
	private final String nameCsv;
	private final String subject;
	private final String body;
	private final ArrayList<ComposeFragment.Attachment> attachments;
	private final String signature;
	private final boolean asGroup;
	private final boolean forceMms;

	/**
	 * threadId null: the recipients' thread. asGroup keeps one thread for all recipients (else each
	 * has their own); with forceMms (or an MMS) the group gets one MMS to all. mode is how the
	 * composer closes afterwards, which is the composer's business.
	 */
	PendingSend(final Context context, final String threadId, final int mode, final boolean mms, final String addressCsv, final String nameCsv, final String subject, final String body,
			final ArrayList<ComposeFragment.Attachment> attachments, final String signature, final boolean asGroup, final boolean forceMms)
	{
		this.context = context;
		this.threadId = threadId;
		this.mms = mms;
		this.addressCsv = addressCsv;
		this.nameCsv = nameCsv;
		this.subject = subject;
		this.body = body;
		this.attachments = new ArrayList<>(attachments);
		this.signature = signature;
		this.asGroup = asGroup;
		this.forceMms = forceMms;
	}

	/** The composer has left the screen; the countdown goes on, and the message then goes in the background. */
	void suspend()
	{
		Log.info("Sending/delayed send suspended");
	}

	/** Sends on a worker thread, for a composer that has left the screen. */
	public void sendInBackground()
	{
		if (context == null)
			return;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				send();
			}
		}, "PendingSend").start();
	}

	/** Sends now: SMS through QuickReply, MMS through MmsSender, with the signature below the text. */
	void send()
	{
		final String text = TextUtils.isEmpty(signature) ? body : body + "\n" + signature;
		if (asGroup)
		{
			if (mms || forceMms)
				MmsSender.send(context, threadId != null ? threadId : DraftStore.getThreadIdForAddresses(context, addressCsv), addressCsv, nameCsv, subject, text, attachments);
			else
				QuickReply.sendMessage(context, addressCsv, nameCsv, text, threadId, false);
			return;
		}
		final String[] addresses = addressCsv.split(",");
		final String[] names = nameCsv.split(",");
		for (int i = 0; i < addresses.length; i++)
		{
			final String name = i < names.length ? names[i] : addresses[i];
			if (mms)
				MmsSender.send(context, DraftStore.getThreadIdForAddresses(context, addresses[i]), addresses[i], name, subject, text, attachments);
			else
				QuickReply.sendMessage(context, addresses[i], name, text, null, false);
		}
	}
}
