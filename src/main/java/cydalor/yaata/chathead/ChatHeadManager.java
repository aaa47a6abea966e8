package cydalor.yaata.chathead;

import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;

import cydalor.yaata.chat.Conversation;
import cydalor.yaata.chat.ConversationLoader;

/**
 * Opens, refreshes and closes the chat heads, one per conversation.
 */
public final class ChatHeadManager
{
	/** The open chat heads by thread id; null until one opens and after the service ends. */
	public static HashMap<String, ChatHead> chatheads;

	/**
	 * Shows the thread's chat head, adding it when it is not open; expanded, it opens the
	 * conversation with body put in. A thread that does not exist shows nothing, nor does any
	 * thread while the app may not draw over other apps.
	 */
	public static void open(final Context context, final String threadId, final boolean permanent, final boolean expand, final String body, final boolean showKeyboard, final boolean animate)
	{
		final Conversation conversation = ConversationLoader.getConversation(context, threadId);
		if (conversation == null || !Settings.canDrawOverlays(context))
		{
			return;
		}
		if (chatheads == null)
		{
			chatheads = new HashMap<>();
		}
		ChatHead head = chatheads.get(threadId);
		if (head == null)
		{
			head = new ChatHead(context, threadId, chatheads.size());
			chatheads.put(threadId, head);
			head.view.setAlpha(0f);
			head.fade(1f, animate, null);
		}
		head.permanent |= permanent;
		head.view.setImageBitmap(conversation.avatar);
		if (expand)
		{
			head.expand(context, body, showKeyboard, animate);
		}
	}

	/** Closes the thread's chat head; a permanent one only when forced. */
	public static void close(final Context context, final String threadId, final boolean force, final boolean animate)
	{
		final ChatHead head = chatheads == null ? null : chatheads.get(threadId);
		if (head == null || head.permanent && !force)
		{
			return;
		}
		chatheads.remove(threadId);
		head.collapse(context, false, () -> head.fade(0f, animate, () -> context.getSystemService(WindowManager.class).removeView(head.view)));
	}

	/** Reloads the conversation an open chat head shows, and expands it when asked. */
	public static void refresh(final Context context, final String threadId, final boolean expand, final boolean showKeyboard)
	{
		final ChatHead head = chatheads == null ? null : chatheads.get(threadId);
		if (head == null)
		{
			return;
		}
		final Conversation old = ConversationLoader.getConversation(context, threadId);
		if (old != null)
		{
			old.invalidate();
		}
		open(context, threadId, false, expand, null, showKeyboard, true);
	}

	public static void refreshAll(final Context context)
	{
		for (final String threadId : ids())
		{
			refresh(context, threadId, false, false);
		}
	}

	public static void minimizeAll(final Context context)
	{
		for (final String threadId : ids())
		{
			chatheads.get(threadId).collapse(context, true, null);
		}
	}

	/** Closes every chat head, permanent ones too. */
	public static void closeAll(final Context context)
	{
		for (final String threadId : ids())
		{
			close(context, threadId, true, false);
		}
	}

	public static boolean isEmpty()
	{
		return chatheads == null || chatheads.isEmpty();
	}

	/** A copy of the open heads' thread ids, safe to iterate while heads close. */
	private static ArrayList<String> ids()
	{
		return chatheads == null ? new ArrayList<>() : new ArrayList<>(chatheads.keySet());
	}
}
