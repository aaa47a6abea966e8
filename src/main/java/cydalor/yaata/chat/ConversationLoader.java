/*
 * Resolves a thread id to a Conversation, reading the cache first. Only on a miss does it load the
 * thread: it takes the thread's recipient ids from DraftStore, looks up each recipient's contact,
 * and caches the result.
 */
package cydalor.yaata.chat;

import android.content.Context;
import android.text.TextUtils;

import cydalor.yaata.DraftStore;
import cydalor.yaata.data.AvatarLoader;

/**
 * Builds conversations from the telephony provider's threads and the contacts of their recipients.
 */
public final class ConversationLoader
{
	/** The cached or newly loaded conversation of the thread; null when the thread does not exist. */
	public static Conversation getConversation(final Context context, final String threadId)
	{
		if (TextUtils.isEmpty(threadId))
		{
			return null;
		}
		Conversation c = ContactResolver.getInstance().get(threadId);
		if (c == null)
		{
			c = load(context, threadId);
			if (c != null)
			{
				// Only threads that were found are cached, so an unknown thread id is looked up
				// again on every call.
				ContactResolver.getInstance().cache.put(threadId, c);
			}
		}
		return c;
	}

	public static Conversation getConversationById(final Context context, final int threadId)
	{
		return getConversation(context, Integer.toString(threadId));
	}

	private static Conversation load(final Context context, final String threadId)
	{
		final String recipientIds = DraftStore.getRecipientIds(context, threadId);
		if (TextUtils.isEmpty(recipientIds))
		{
			return null;
		}
		final Conversation c = new Conversation();
		c.threadId = Long.parseLong(threadId);
		for (final String id : recipientIds.split(" "))
		{
			final ChatInfo info = ChatLookup.get(context, DraftStore.getAddressForRecipientId(context, id));
			// The first recipient fills the fields directly. Each later one appends, so three
			// recipients give address "a,b,c" and name "A, B, C". The photo is dropped for the
			// placeholder, since a group has no single picture.
			if (c.address == null)
			{
				c.address = info.address;
				c.name = info.name;
				c.photo = info.photo;
				c.avatar = info.avatar;
			}
			else
			{
				c.name = c.getDisplayName() + ", " + info.getDisplayName();
				c.address += "," + info.address;
				c.photo = null;
				c.avatar = AvatarLoader.getInstance(context).placeholder;
			}
		}
		return c;
	}
}
