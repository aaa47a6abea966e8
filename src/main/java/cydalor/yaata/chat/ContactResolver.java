package cydalor.yaata.chat;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

import cydalor.yaata.DraftStore;

/**
 * Keeps the conversations loaded so far, by thread id, and names typed numbers.
 */
public final class ContactResolver
{
	private static final ContactResolver INSTANCE = new ContactResolver();

	final ConcurrentHashMap<String, Conversation> cache = new ConcurrentHashMap<>();

	public static ContactResolver getInstance()
	{
		return INSTANCE;
	}

	/** The cached conversation of the thread, or null when it is not loaded. */
	public Conversation get(final String threadId)
	{
		return TextUtils.isEmpty(threadId) ? null : cache.get(threadId);
	}

	/**
	 * The thread's conversation; with no thread id, the conversation of the existing thread of
	 * address (null allowed). Null when there is none.
	 */
	public Conversation findConversation(final Context context, String threadId, final String address)
	{
		if (TextUtils.isEmpty(threadId) && !TextUtils.isEmpty(address))
		{
			threadId = DraftStore.getThreadIdForAddress(context, address);
		}
		return ConversationLoader.getConversation(context, threadId);
	}

	/** The contact name of a typed number, or the text itself when no contact has it. */
	public String resolve(final Context context, final String text)
	{
		final ChatInfo info = ChatLookup.get(context, text);
		return TextUtils.isEmpty(info.name) ? text : info.name;
	}
}
