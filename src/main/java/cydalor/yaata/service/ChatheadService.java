/*
 * Foreground service that drives the floating chat heads kept in ChatHeadManager, with one ACTION
 * extra per start intent. Every start first posts the foreground notification, and if that fails
 * the service stops at once. Most actions call ChatHeadManager with a thread id taken from
 * THREAD_ID, or looked up from PHONE_NR, and afterwards the service stops itself when
 * ChatHeadManager reports no heads. OPEN_CHATHEAD instead loads the conversation on a worker
 * thread, shows it from the main looper, and only then checks for emptiness. onDestroy clears the
 * shared chatheads map.
 */
package cydalor.yaata.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lifeapps.android.sms.lifemessages.chats.R;

import java.util.ArrayList;

import cydalor.yaata.DraftStore;
import cydalor.yaata.NotificationChannels;
import cydalor.yaata.Notifications;
import cydalor.yaata.chat.Conversation;
import cydalor.yaata.chat.ConversationLoader;
import cydalor.yaata.chathead.ChatHead;
import cydalor.yaata.chathead.ChatHeadManager;
import cydalor.yaata.util.Features;

public class ChatheadService extends Service {
	/**
	 * Values of the ACTION extra. The public ones are visible to other classes for building start
	 * intents.
	 */
	private static final String ACTION_CHATHEAD_OPEN = "CHATHEAD_OPEN";
	private static final String ACTION_CHATHEAD_CLOSE = "CHATHEAD_CLOSE";
	private static final String ACTION_CHATHEAD_REFRESH = "CHATHEAD_REFRESH";
	private static final String ACTION_CHATHEAD_REFRESH_ALL = "CHATHEAD_REFRESH_ALL";
	public static final String ACTION_CHATHEAD_MINIMIZE_ALL = "CHATHEAD_MINIMIZE_ALL";
	public static final String ACTION_CHATHEAD_CLOSE_ALL_NOT_PERMANENT = "CHATHEAD_CLOSE_ALL_NOT_PERMANENT";
	public static final String ACTION_CHATHEAD_CLOSE_ALL = "CHATHEAD_CLOSE_ALL";
	public static final String ACTION_HIDE_CHATHEAD = "HIDE_CHATHEAD";
	public static final String ACTION_REVEAL_CHATHEAD = "REVEAL_CHATHEAD";
	public static final String ACTION_OPEN_CHATHEAD = "OPEN_CHATHEAD";

	public ChatheadService() {
		super();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();

		// Starting foreground here as well covers the moment of creation. The result is ignored
		// here, and onStartCommand checks it again.
		startForegroundNotification();
	}

	@Override
	public int onStartCommand(final Intent in, final int flags, final int id) {
		// If channel setup or startForeground fails, the service stops instead of running without
		// its notification.
		if (!startForegroundNotification()) {
			stopChatheadService();

			return START_NOT_STICKY;
		}

		String action = "";

		if (in != null) {
			action = in.getStringExtra("ACTION");
		}

		// A null intent, as on a sticky restart, or a missing ACTION becomes empty. That matches
		// no case and falls through to the emptiness check.
		if (action == null) {
			action = "";
		}

		switch (action) {
			case ACTION_CHATHEAD_OPEN: {
				// in is non-null in every case because the matching ACTION was read from it.
				final boolean permanent = in.getBooleanExtra("PERMANENT", false);
				final boolean expand = in.getBooleanExtra("EXPANDED", false);
				final String value = in.getStringExtra("SMS_BODY");
				final Context c = getApplicationContext();

				ChatHeadManager.open(c, getThreadId(in), permanent, expand, value, false, true);

				break;
			}
			case ACTION_CHATHEAD_CLOSE: {
				final boolean forceClose = in.getBooleanExtra("FORCE",
								false);
				final Context c = getApplicationContext();

				ChatHeadManager.close(c, getThreadId(in), forceClose, true);

				break;
			}
			case ACTION_CHATHEAD_REFRESH: {
				final Context c = getApplicationContext();

				ChatHeadManager.refresh(c, getThreadId(in), false, false);
				break;
			}
			case ACTION_CHATHEAD_REFRESH_ALL: {
				final Context c = getApplicationContext();

				ChatHeadManager.refreshAll(c);
				break;
			}
			case ACTION_CHATHEAD_MINIMIZE_ALL: {
				final Context c = getApplicationContext();

				ChatHeadManager.minimizeAll(c);
				break;
			}
			case ACTION_CHATHEAD_CLOSE_ALL_NOT_PERMANENT: {
				final Context c = getApplicationContext();

				// Permanent heads are only collapsed, and all others are force-closed. The loop
				// walks a snapshot of the map's values rather than the live map.
				if (ChatHeadManager.chatheads != null) {
					final ArrayList<ChatHead> allChatHeads = new ArrayList<>();
					allChatHeads.addAll(ChatHeadManager.chatheads.values());

					for (final ChatHead ch : allChatHeads) {
						if (ch.permanent) {
							ch.collapse(c, false, null);
						} else {
							ChatHeadManager.close(c, ch.threadId, true, false);
						}
					}
				}

				break;
			}
			case ACTION_CHATHEAD_CLOSE_ALL: {
				final Context c = getApplicationContext();

				ChatHeadManager.closeAll(c);
				break;
			}
			case ACTION_HIDE_CHATHEAD: {
				final Context c = getApplicationContext();
				final String threadId = getThreadId(in);

				// Hide and reveal act only on an existing head. An empty or unknown thread id does
				// nothing.
				if (!TextUtils.isEmpty(threadId) && ChatHeadManager.chatheads != null) {
					ChatHead ch = ChatHeadManager.chatheads.get(threadId);

					if (ch != null) {
						ch.hide(c);
					}
				}
				break;
			}
			case ACTION_REVEAL_CHATHEAD: {
				final Context c = getApplicationContext();
				final String threadId = getThreadId(in);

				if (!TextUtils.isEmpty(threadId) && ChatHeadManager.chatheads != null) {
					ChatHead ch = ChatHeadManager.chatheads.get(threadId);

					if (ch != null) {
						ch.reveal(c);
					}
				}
				break;
			}
			case ACTION_OPEN_CHATHEAD: {
				final boolean showKeyboard = in.getBooleanExtra("SHOW_KEYBOARD", false);

				// The conversation is loaded on a worker thread. The chathead itself is shown
				// later, on the main looper, so the service keeps running until showChathead.
				Notifications.prepareChatheadOpen(getApplicationContext());

				new Thread(() -> {
					openChatheadAsync(in, showKeyboard);
				}).start();

				// Returns before the emptiness check so the service is not stopped while the
				// worker is still loading. showChathead makes that check once the head is shown.
				return START_STICKY;
			}
		}

		// Shared tail for every action except OPEN_CHATHEAD. With no heads left, the service stops
		// and asks not to be restarted.
		if (ChatHeadManager.isEmpty()) {
			stopChatheadService();

			return START_NOT_STICKY;
		} else {
			return START_STICKY;
		}
	}

	private void openChatheadAsync(final Intent in, final boolean showKeyboard) {
		Conversation c = ConversationLoader.getConversation(getApplicationContext(), getThreadId(in));

		// Only the conversation lookup runs on the worker thread. The ChatHeadManager calls are
		// posted to the main looper, and c may be null there.
		new Handler(getMainLooper()).post(() -> {
			showChathead(c, showKeyboard);
		});
	}

	/**
	 * Group conversations are refreshed rather than opened. A null conversation shows nothing.
	 * The service then stops, as onStartCommand does, when no chathead is open.
	 */
	private void showChathead(Conversation c, boolean showKeyboard) {
		if (c != null) {
			final boolean isGroup = c.isGroup();

			if (isGroup) {
				// ChatHeadManager keys heads by the thread id as a decimal string, for example 42
				// becomes "42".
				ChatHeadManager.refresh(getApplicationContext(), Long.toString(c.threadId), true, showKeyboard);
			} else {
				ChatHeadManager.open(getApplicationContext(), Long.toString(c.threadId), c.isChatheadPermanent(getApplicationContext()), true, null, showKeyboard, true);
			}
		}

		if (ChatHeadManager.isEmpty()) {
			stopChatheadService();
		}
	}

	/**
	 * Returns "" for a null intent. Otherwise it returns THREAD_ID, falling back to a lookup by
	 * PHONE_NR when THREAD_ID is empty. The result is null when both extras are missing, and when
	 * the lookup throws and THREAD_ID was absent.
	 */
	private String getThreadId(final Intent intent) {
		if (intent == null) {
			return "";
		}

		String threadId = intent.getStringExtra("THREAD_ID");
		final String phone = intent.getStringExtra("PHONE_NR");

		if (TextUtils.isEmpty(threadId) && !TextUtils.isEmpty(phone)) {
			try {
				threadId = DraftStore.getThreadIdForAddress(getApplicationContext(), phone);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return threadId;
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	private boolean startForegroundNotification() {
		final Context context = getApplicationContext();
		final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);

		try {
			NotificationChannel notificationChannel = null;
			if (Features.isOreoOrLater()) {
				notificationChannel = new NotificationChannel("chathead_service",
								getApplicationContext().getString(R.string.notification_channel_chathead_service),
								NotificationManager.IMPORTANCE_LOW);
			}

			if (notificationChannel != null) {
				notifBuilder.setChannelId(notificationChannel.getId());

				notificationChannel.setName(context.getString(R.string.notification_channel_chathead_service));
				NotificationChannels.register(context, null, null, null, notificationChannel);
			}
		} catch (Throwable e) {
			e.printStackTrace();

			return false;
		}

		notifBuilder.setSmallIcon(R.drawable.notification_service);
		notifBuilder.setPriority(Notification.PRIORITY_MIN);
		notifBuilder.setContentTitle(getString(R.string.chathead_service));
		notifBuilder.setContentText(getString(R.string.notification_tap_to_close_all_chatheads));
		Intent closeAll = new Intent(context, ChatheadService.class);
		closeAll.putExtra("ACTION", ACTION_CHATHEAD_CLOSE_ALL);
		// Tapping the notification sends CLOSE_ALL back to this service. Request code 3 with
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that used that code.
		final PendingIntent closeAllPendingIntent = PendingIntent.getService(context,
						3, closeAll, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notifBuilder.setContentIntent(closeAllPendingIntent);
		notifBuilder.setOngoing(true);
		notifBuilder.setWhen(0L);

		try {
			// Notification id 6; MmsService uses 7, so the two notifications are kept apart.
			startForeground(6, notifBuilder.build());
		} catch (Throwable e) {
			e.printStackTrace();

			return false;
		}

		return true;
	}

	@Override
	public void onDestroy() {
		// The actions above treat a null map as having no heads, so clearing it keeps stale heads
		// from outliving the service.
		ChatHeadManager.chatheads = null;

		super.onDestroy();
	}

	private void stopChatheadService() {
		// The true argument also removes the ongoing notification.
		stopForeground(true);
		stopSelf();
	}
}
