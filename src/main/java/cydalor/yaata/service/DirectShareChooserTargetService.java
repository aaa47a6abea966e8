/*
 * Supplies up to five direct-share targets to the system share sheet. collectShareTargets fills an
 * insertion-ordered set in three stages: favourite threads, then recent recipients, then the
 * threads table newest first, skipping hidden and suppressed entries. Each stage stops once five
 * targets are held. onGetChooserTargets turns each target into a ChooserTarget that opens
 * ThreadActivity with either a THREAD_ID or a PHONE_NR extra.
 */
package cydalor.yaata.service;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import com.google.android.mms.util.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import cydalor.yaata.DraftStore;
import cydalor.yaata.activity.ThreadActivity;
import cydalor.yaata.chat.ChatInfo;
import cydalor.yaata.chat.ChatLookup;
import cydalor.yaata.chat.Conversation;
import cydalor.yaata.chat.ConversationLoader;
import cydalor.yaata.threads.FavoriteThreads;
import cydalor.yaata.threads.HiddenThreads;
import cydalor.yaata.threads.RecentRecipients;
import cydalor.yaata.threads.SuppressedNumbers;
import cydalor.yaata.threads.ThreadSelection;

@TargetApi(Build.VERSION_CODES.M)
public class DirectShareChooserTargetService extends ChooserTargetService {
	private static HashSet<ChatInfo> collectShareTargets(Context context) {
		ArrayList<String> hiddenThreadIds;
		// Insertion order puts favourites before recents and recents before plain threads. A
		// target already in the set is not added twice.
		final LinkedHashSet<ChatInfo> shareTargets = new LinkedHashSet<>();
		final ArrayList<String> favoritesThreadIds = FavoriteThreads.load(context);
		final ArrayList<String> recentRecipients = RecentRecipients.load(context);
		final int targetCountLimit = 5;

		for (String id : favoritesThreadIds) {
			Conversation c = ConversationLoader.getConversation(context, id);
			if (c != null) {
				shareTargets.add(c);
			}

			// The limit is checked after each add, so at most five entries ever reach the set.
			if (shareTargets.size() >= targetCountLimit) {
				break;
			}
		}

		if (shareTargets.size() < targetCountLimit) {
			for (String recipient : recentRecipients) {
				Conversation c = ConversationLoader.getConversation(context, recipient);
				// A recent recipient without a conversation can still be a target, as a bare
				// ChatInfo from ChatLookup.
				if (c == null) {
					ChatInfo ci = ChatLookup.get(context, recipient);

					if (ci != null) {
						shareTargets.add(ci);
					}
				} else {
					shareTargets.add(c);
				}

				if (shareTargets.size() >= targetCountLimit) {
					break;
				}
			}
		}

		if (shareTargets.size() < targetCountLimit) {
			Cursor recentSms = null;
			try {
				recentSms = SqliteWrapper.query(context,
								context.getContentResolver(),
								DraftStore.SmsUris.THREADS_URI,
								new String[]{"_id", "recipient_ids"},
								ThreadSelection.getSelection(context), null, "date DESC");
			} catch (Exception e) {
				e.printStackTrace();
			}

			hiddenThreadIds = HiddenThreads.load(context);
			final ArrayList<String> blockedRecipients = SuppressedNumbers.load(context);

			// A null cursor skips this stage. An empty cursor makes getInt throw, and so does a
			// null conversation. The catch then ends the scan, and finally closes the cursor.
			if (recentSms != null) {
				Conversation c;
				try {
					recentSms.moveToFirst();
					do {
						c = ConversationLoader.getConversationById(context, recentSms.getInt(0));
						if (!HiddenThreads.contains(hiddenThreadIds, Long.toString(c.threadId))
										&& !SuppressedNumbers.contains(blockedRecipients, Long.toString(c.threadId))) {
							shareTargets.add(c);
						}
					} while (recentSms.moveToNext() && shareTargets.size() < targetCountLimit);
				} catch (Exception e) {
					// ignore
				} finally {
					recentSms.close();
				}
			}
		}

		return shareTargets;
	}

	@Override
	public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName,
	                                               IntentFilter matchedFilter) {
		final Context c = getApplicationContext();
		final HashSet<ChatInfo> targets = collectShareTargets(c);
		final List<ChooserTarget> list = new ArrayList<>();
		// Every target gets the same score of 0.5, so none is ranked above another.
		float score = 0.5f;
		ChooserTarget target;

		for (ChatInfo chat : targets) {
			final String title = chat.getDisplayName();
			final Icon icon = Icon.createWithBitmap(chat.avatar);
			final ComponentName targetComponentName = new ComponentName(getPackageName(), ThreadActivity.class.getCanonicalName());
			final Bundle extras = new Bundle();

			// Conversations open by thread id. Bare contacts from ChatLookup have no thread and
			// open by phone number.
			if (chat instanceof Conversation) {
				extras.putString("THREAD_ID", Long.toString(((Conversation) chat).threadId));
			} else {
				extras.putString("PHONE_NR", chat.getPhoneNumber());
			}

			target = new ChooserTarget(title, icon, score, targetComponentName, extras);
			list.add(target);
		}

		return list;
	}
}
