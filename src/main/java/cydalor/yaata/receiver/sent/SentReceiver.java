/*
 * Handles the result broadcasts for outgoing SMS sends, SMS delivery reports and MMS uploads.
 * onReceive copies the broadcast result code into the intent and calls goAsync. onResult then
 * reads the extras and hands them to processResult on a new thread, which finishes the pending
 * result at its end. processResult picks a branch by the SENT, DELIVER or MMS_SENT flag, writes
 * the new status through persistStatus or MmsResponseHandler, and raises the matching
 * notification. A send that failed for lack of service or radio is left as it is, and a
 * service-state listener requests a resend once the phone is back in service.
 */
package cydalor.yaata.receiver.sent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.util.SqliteWrapper;
import com.lifeapps.android.sms.lifemessages.chats.R;

import java.util.Date;

import cydalor.yaata.App;
import cydalor.yaata.DraftStore;
import cydalor.yaata.Log;
import cydalor.yaata.Notifications;
import cydalor.yaata.chat.ContactResolver;
import cydalor.yaata.chat.Conversation;
import cydalor.yaata.chat.ConversationLoader;
import cydalor.yaata.mms.MmsResponseHandler;
import cydalor.yaata.service.MainService;

public final class SentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// getResultCode belongs to this receiver instance, but onResult is static and gets only
		// the intent. The code therefore travels as the RESULT_CODE extra, which onResult reads
		// back with -1 as its default.
		intent.putExtra("RESULT_CODE", getResultCode());
		// goAsync keeps the broadcast alive after onReceive returns, and processResult calls
		// finish on it from the worker thread.
		onResult(context, intent, goAsync());
	}

	/**
	 * A static entry point that expects RESULT_CODE to be set in the intent already. The given
	 * PendingResult is finished after whichever branch runs, even when no flag matches.
	 */
	public static void onResult(final Context context, final Intent in, final BroadcastReceiver.PendingResult result) {
		final String smsUri = in.getStringExtra("SMSURI");
		final String personInSend = in.getStringExtra("PERSON");
		// Builds a sentence tail for notification text, so PERSON "X" becomes " X.". A missing
		// extra gives " null." by string concatenation.
		final String person = " " + personInSend + ".";
		final String threadId = in.getStringExtra("THREAD_ID");
		final int resultCode = in.getIntExtra("RESULT_CODE", -1);
		// Used only by the MMS_SENT branch, where a null array counts as not uploaded.
		final byte[] pdu = in.getByteArrayExtra("android.telephony.extra.MMS_DATA");
		final String errorCode = in.getStringExtra("errorCode");
		final Thread t = new Thread(() -> {
			processResult(in, context, resultCode, errorCode, smsUri, threadId, person, pdu, result);
		}, "MessageReportHandler");
		t.start();
	}

	private static void processResult(Intent in, Context context, int resultCode, String errorCode, String smsUri, String threadId, String person, byte[] pdu, BroadcastReceiver.PendingResult result) {
		final Uri uri;
		ContentValues values;

		// The flags are tested in the order SENT, DELIVER, MMS_SENT. An intent with none of them
		// goes straight to finish.
		if (in.getBooleanExtra("SENT", false)) {
			values = new ContentValues();

			// An empty SMSURI leaves uri null, and it is still passed to persistStatus, whose
			// catch logs the failed update.
			if (!TextUtils.isEmpty(smsUri)) {
				uri = Uri.parse(smsUri);
			} else {
				uri = null;
			}

			// Result codes that are not listed here change no row and raise no notification.
			switch (resultCode) {
				case SmsManager.RESULT_ERROR_NO_SERVICE:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					// PhoneStateListener binds to the looper of the thread that creates it, and
					// this worker thread has none, so registration is posted to the app handler.
					// The row is not touched, and the message is resent later from the listener.
					App.getHandler(context).post(() -> {
						listenForServiceState(context, smsUri, threadId, person);
					});
					break;
				case Activity.RESULT_OK:
					// These are the Telephony values for a sent message type (2) and no status
					// (-1). read 1 keeps the message from counting as unread.
					values.put("type", 2);
					values.put("read", 1);
					values.put("status", "-1");
					Log.info("Sending/SentReceiver/ok");
					persistStatus(context, uri, threadId, values);
					if (!TextUtils.isEmpty(threadId)) {
						Notifications.onMessageSent(context, threadId, person);
					}
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					// Status 64 and type 5 are the Telephony failed values. Here error_code stores
					// the SmsManager code itself, while the generic-failure case stores the
					// errorCode extra.
					values.put("status", "64");
					values.put("type", "5");
					values.put("error_code", SmsManager.RESULT_ERROR_NULL_PDU);
					Log.info("Sending/SentReceiver/null pdu");
					persistStatus(context, uri, threadId, values);

					reportSendError(context, threadId, person, smsUri, context.getString(R.string.toast_null_pdu));
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					values.put("status", "64");
					values.put("type", "5");
					// errorCode is null when the broadcast carries no errorCode extra.
					values.put("error_code", errorCode);
					Log.info("Sending/SentReceiver/generic failure");
					persistStatus(context, uri, threadId, values);

					reportSendError(context, threadId, person, smsUri, context.getString(R.string.toast_generic_failure));
					break;
			}
		} else if (in.getBooleanExtra("DELIVER", false)) {
			if (!TextUtils.isEmpty(smsUri)) {
				uri = Uri.parse(smsUri);
			} else {
				uri = null;
			}

			switch (resultCode) {
				case Activity.RESULT_OK:
					if (uri != null) {
						try {
							// The status is read before it is overwritten. The delivered
							// notification fires only when that earlier value was -1, so a second
							// report for a row already set to 0 stays silent.
							final int updated = DraftStore.getStatus(context, uri);
							values = new ContentValues();
							// date_sent records when the delivery report arrived, and status 0 is
							// the Telephony complete value.
							values.put("date_sent", Long.valueOf(new Date().getTime()));
							values.put("status", "0");
							persistStatus(context, uri, threadId, values);

							if (!TextUtils.isEmpty(threadId) && updated == -1) {
								Notifications.onMessageDelivered(context, threadId, person);
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					break;
				// A cancelled delivery result only notifies, and the row keeps its status.
				case Activity.RESULT_CANCELED:
					if (!TextUtils.isEmpty(threadId)) {
						Notifications.onDeliveryFailed(context, person);
					}
					break;
			}
		} else if (in.getBooleanExtra("MMS_SENT", false)) {
			Uri mmsUri;
			if (!TextUtils.isEmpty(smsUri)) {
				mmsUri = Uri.parse(smsUri);
			} else {
				mmsUri = null;
			}
			boolean uploaded = false;
			String msg = "";

			// A failed result code, a missing PDU, a parse or cast error, or a non-OK response
			// status all leave uploaded false, and each of these ends in markFailed.
			if (resultCode == Activity.RESULT_OK && pdu != null) {
				try {
					// A PDU that parses to any type other than SendConf throws a
					// ClassCastException, which the catch below handles.
					final SendConf response = (SendConf) new PduParser(pdu, true).parse();
					if (response.getResponseStatus() == PduHeaders.RESPONSE_STATUS_OK) {
						uploaded = true;

						MmsResponseHandler.markSent(context, mmsUri, response, threadId);

						Notifications.onMessageSent(context, threadId, person);
						Log.info("Uploaded successfully.");
					} else {
						// This error text is put in front of the generic MMS error string in the
						// failure notice.
						msg = MmsResponseHandler.describeError(response);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

			if (!uploaded) {
				Log.info("Not uploaded.");

				MmsResponseHandler.markFailed(context, mmsUri, threadId);
				Notifications.onSendFailed(context, threadId, person, null, msg + context.getString(R.string.toast_mms_sent_error));
			}
		}

		// Ends the asynchronous broadcast that onReceive began with goAsync.
		result.finish();
	}

	/**
	 * No notice is shown without a threadId. smsUri is passed along with the message.
	 */
	private static void reportSendError(final Context context, final String threadId, final String person,
	                                    final String smsUri, final String errMsg) {
		Log.info("SentReceiver/onSentError");

		if (!TextUtils.isEmpty(threadId)) {
			Notifications.onSendFailed(context, threadId, person, smsUri, errMsg);
		}
	}

	/**
	 * Updates the row at uri, then invalidates the loaded Conversation for threadId when there is
	 * one. Any exception, such as one from a null uri, is logged and swallowed.
	 */
	private static void persistStatus(final Context context, Uri uri, final String threadId, ContentValues values) {
		try {
			SqliteWrapper.update(context, context.getContentResolver(), uri,
							values, null, null);

			if (!TextUtils.isEmpty(threadId)) {
				Conversation c = ConversationLoader.getConversation(context, threadId);

				if (c != null) {
					c.invalidate();
				}
			}
			Log.info("Sending/SentReceiver/status persisted");
		} catch (Exception e) {
			Log.info("Sending/SentReceiver/error when persisting sent status: " + e.getMessage());

			e.printStackTrace();
		}
	}

	/**
	 * The listener has no timeout. It unregisters itself only on an in-service state, so
	 * out-of-service and power-off updates are just logged.
	 */
	private static void listenForServiceState(final Context context, final String smsUri, final String threadId, final String person) {
		Log.info("Sending/SentReceiver/no service");
		final TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyMgr == null) {
			Log.info("Sending/SentReceiver/no service - telephonyMgr is null");

			return;
		}

		telephonyMgr.listen(new PhoneStateListener() {
			@Override
			public final void onServiceStateChanged(ServiceState serviceState) {
				String state = "UNKNOWN";

				switch (serviceState.getState()) {
					case ServiceState.STATE_EMERGENCY_ONLY:
						state = "EMERGENCY ONLY";
						break;
					case ServiceState.STATE_IN_SERVICE:
						// The resend needs the conversation's phone number. If the thread is not
						// found, nothing is resent, but the listener is still removed.
						Conversation c = ContactResolver.getInstance().findConversation(context, threadId, null);
						if (c != null) {
							Intent resend = new Intent(context, MainService.class);
							resend.putExtra("ACTION", "RESEND");
							resend.putExtra("SMS_URI", smsUri);
							resend.putExtra("PERSON", person);
							resend.putExtra("THREAD_ID", threadId);
							resend.putExtra("PHONE_NR", c.getPhoneNumber());
							MainService.start(context, resend);

							Log.info("Sending/SentReceiver/resend on service back");
							state = "IN SERVICE";
						}

						// Removed after the first in-service state, so each failed send registers
						// its own listener and triggers at most one resend.
						telephonyMgr.listen(this, PhoneStateListener.LISTEN_NONE);
						break;
					case ServiceState.STATE_OUT_OF_SERVICE:
						state = "OUT OF SERVICE";

						break;
					case ServiceState.STATE_POWER_OFF:
						state = "POWER OFF";
						break;
				}

				// state stays UNKNOWN for unmatched values, and also for in-service when no
				// conversation was found.
				Log.debug("Sending/SentReceiver/onServiceStateChanged ".concat(state));
			}
		}, PhoneStateListener.LISTEN_SERVICE_STATE);
	}
}
