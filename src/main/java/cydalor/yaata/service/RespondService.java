/*
 * Handles respond-via-message requests by sending the given text to the number in the intent's
 * data URI. It acts only when the app is the default SMS app and the action is
 * ACTION_RESPOND_VIA_MESSAGE. The number is URL-decoded and stripped of scheme prefixes, dashes
 * and spaces, then used to find a thread. QuickReply.sendMessage sends with the thread id when a
 * conversation exists and with a null thread id otherwise.
 */
package cydalor.yaata.service;

import android.app.IntentService;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import cydalor.yaata.DraftStore;
import cydalor.yaata.QuickReply;
import cydalor.yaata.chat.ChatInfo;
import cydalor.yaata.chat.ChatLookup;
import cydalor.yaata.chat.Conversation;
import cydalor.yaata.chat.ConversationLoader;
import cydalor.yaata.util.Features;

public class RespondService extends IntentService {
	public RespondService() {
		super(RespondService.class.getSimpleName());

	}

	@Override
	protected void onHandleIntent(final Intent in) {
		if (in == null) {
			return;
		}

		// The data string is a URI, so it is percent-decoded before cleanup.
		String phone = in.getDataString();
		final String body = in.getStringExtra(Intent.EXTRA_TEXT);

		if (Features.isDefaultSmsApp(getApplicationContext()) && TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(in.getAction())) {
			try {
				if (!TextUtils.isEmpty(phone)) {
					// For example, "smsto:555%20123-4" decodes to "smsto:555 123-4" and ends as
					// "5551234". Semicolons become commas.
					phone = URLDecoder.decode(phone, "UTF-8");

					phone = phone.replace("-", "").replace(";", ",")
									.replace(" ", "").replace("smsto:", "")
									.replace("sms:", "");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// An empty body or number after cleanup sends nothing.
			if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(phone)) {
				Conversation c = ConversationLoader.getConversation(
								getApplicationContext(),
								DraftStore.getThreadIdForAddress(getApplicationContext(), phone));

				if (c != null) {
					QuickReply.sendMessage(getApplicationContext(), c.getPhoneNumber(), c.getDisplayName(), body, Long.toString(c.threadId), false);
				} else {
					// With no matching conversation, the recipient is looked up by the cleaned
					// number instead.
					final ChatInfo ci = ChatLookup.get(getApplicationContext(), phone);
					QuickReply.sendMessage(getApplicationContext(), ci.getPhoneNumber(), ci.getDisplayName(), body, null, false);
				}
			}
		}
	}
}
