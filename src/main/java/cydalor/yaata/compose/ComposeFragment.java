package cydalor.yaata.compose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lifeapps.android.sms.lifemessages.chats.R;

import java.util.ArrayList;

import cydalor.yaata.DraftStore;
import cydalor.yaata.chat.ChatInfo;
import cydalor.yaata.chat.Conversation;
import cydalor.yaata.data.BitmapUtils;
import cydalor.yaata.sending.SendSchedule;

/**
 * The composer's part that does not depend on the recipients: the message editor with its subject
 * and attachment, the character counter, the options menu, and handing a message on to be sent.
 */
public class ComposeFragment extends BaseFragment
{
	/** A file sent with the message; thumbnail is null for what is not a picture. */
	public static final class Attachment
	{
		public final Uri uri;
		public final String mimeType;
		public final Bitmap thumbnail;

		Attachment(final Uri uri, final String mimeType, final Bitmap thumbnail)
		{
			this.uri = uri;
			this.mimeType = mimeType;
			this.thumbnail = thumbnail;
		}
	}

	/** From the arguments; smsBody and subject also keep the editor's text across pauses. */
	String threadId;
	String phoneNumber;
	String smsBody;
	String subject;
	String mediaUri;
	String mimeType;

	EditText messageEditor;
	boolean initialized;
	/** Set for a second after a long press on send, so that a swipe does not send again. */
	boolean sendLocked;
	/** True while the contact picker is open. */
	boolean pickingContact;
	boolean sendAsGroup;
	/** True once another thread is being opened: bad-recipient toasts stay away. */
	boolean openingThread;
	/** The message waiting out the send delay, or null. */
	PendingSend pendingSend;
	CountDownTimer sendTimer;
	final ArrayList<Attachment> attachments = new ArrayList<>();
	SendSchedule schedule;
	int recipientCount;
	ChatInfo chatInfo;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	final void readArguments()
	{
		final Bundle args = getArguments();
		threadId = args.getString("THREAD_ID");
		phoneNumber = args.getString("PHONE_NR");
		smsBody = args.getString("SMS_BODY");
		subject = args.getString("SUBJECT");
		mediaUri = args.getString("URI");
		mimeType = args.getString("MIME_TYPE");
	}

	/** The party the composer writes to (null: none yet); it names the screen. */
	final void setChatInfo(final ChatInfo info)
	{
		chatInfo = info;
		updateTitle();
	}

	/**
	 * Binds the conversation written to (null: a new one): its thread keeps the draft and its party
	 * names the screen. showKeyboard opens the keyboard on start.
	 */
	final void initConversation(final boolean showKeyboard, final Conversation conversation)
	{
		if (conversation != null)
		{
			threadId = Long.toString(conversation.threadId);
			setChatInfo(conversation);
		}
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| (showKeyboard ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN));
	}

	final void updateTitle()
	{
		getActivity().setTitle(chatInfo != null ? chatInfo.getDisplayName() : getString(R.string.title_new_message));
	}

	/** The menu's call and settings act on a recipient, so they show only with one. */
	final void onRecipientsChanged()
	{
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();
	}

	/** Finds the editor's views, and recounts as the text or the subject changes. */
	final void initMessageViews()
	{
		final Activity a = getActivity();
		messageEditor = a.findViewById(R.id.message_editor);
		final TextWatcher counter = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				updateCharCounter();
			}
		};
		messageEditor.addTextChangedListener(counter);
		((EditText)a.findViewById(R.id.subject)).addTextChangedListener(counter);
	}

	/** The file passed in (URI, MIME_TYPE) becomes the attachment; tapping its picture drops it. */
	final void initAttachmentViews()
	{
		if (!TextUtils.isEmpty(mediaUri) && attachments.isEmpty())
		{
			final Uri uri = Uri.parse(mediaUri);
			attachments.add(new Attachment(uri, mimeType,
					mimeType != null && mimeType.startsWith("image/") ? BitmapUtils.loadBitmap(getActivity(), uri) : null));
		}
		getActivity().findViewById(R.id.attachment).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				attachments.clear();
				mediaUri = null;
				refreshEditor();
			}
		});
	}

	/** Shows the subject field when there is a subject, the attachment, and the counter. */
	final void refreshEditor()
	{
		final EditText subjectEditor = getActivity().findViewById(R.id.subject);
		if (!TextUtils.isEmpty(subject) && subjectEditor.length() == 0)
			subjectEditor.setText(subject);
		subjectEditor.setVisibility(subjectEditor.length() > 0 ? View.VISIBLE : View.GONE);
		setAttachmentsVisible(true);
		updateCharCounter();
	}

	final void setSubject(final String text, final boolean focus)
	{
		final EditText subjectEditor = getActivity().findViewById(R.id.subject);
		subjectEditor.setText(text);
		subjectEditor.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		if (focus)
			subjectEditor.requestFocus();
	}

	/** A subject or an attachment makes the message an MMS. */
	final boolean isMms()
	{
		return !attachments.isEmpty() || ((EditText)getActivity().findViewById(R.id.subject)).length() > 0;
	}

	/** Shows the attachment's picture (or hides it); there is nothing to show without one. */
	final void setAttachmentsVisible(final boolean visible)
	{
		final ImageView view = getActivity().findViewById(R.id.attachment);
		final boolean show = visible && !attachments.isEmpty();
		if (show)
			view.setImageBitmap(attachments.get(0).thumbnail);
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** The attachment comes back after a canceled send. */
	final void restoreAttachments()
	{
		setAttachmentsVisible(true);
	}

	/** Characters left in the last SMS part and the number of parts, as "left/parts"; none for MMS. */
	final void updateCharCounter()
	{
		final Activity a = getActivity();
		if (a == null || messageEditor == null)
			return;
		final TextView counter = a.findViewById(R.id.char_counter);
		if (messageEditor.length() == 0 || isMms())
		{
			counter.setVisibility(View.GONE);
			return;
		}
		final int[] length = SmsMessage.calculateLength(messageEditor.getText(), false);
		counter.setText(length[2] + "/" + length[0]);
		counter.setVisibility(View.VISIBLE);
	}

	/** Lets the bubble of the message being sent rise into place. */
	final void animateBubble()
	{
		final View bubble = getActivity().findViewById(R.id.bubble);
		final TranslateAnimation rise = new TranslateAnimation(0, 0, bubble.getHeight() + 100, 0);
		rise.setDuration(250);
		bubble.startAnimation(rise);
	}

	/** Asks whether to send with the delay or at once, and runs the answer. */
	final void askSendMethod(final Runnable withDelay, final Runnable now)
	{
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_send_how)
			.setItems(R.array.send_methods, (dialog, which) -> (which == 0 ? withDelay : now).run())
			.show();
	}

	final void hideKeyboard()
	{
		final Activity a = getActivity();
		if (a != null)
			((InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(a.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Sends now (threadId null: the recipients' thread); the subject and attachment are then
	 * gone from the editor.
	 */
	final void dispatchMessage(final boolean mms, final String threadId, final String addressCsv, final String nameCsv, final String subjectText, final String body,
			final ArrayList<Attachment> files, final String signature, final boolean asGroup, final boolean forceMms)
	{
		new PendingSend(getActivity().getApplicationContext(), threadId, 0, mms, addressCsv, nameCsv, subjectText, body, files, signature, asGroup, forceMms).send();
		attachments.clear();
		setSubject(null, false);
	}

	/** Remembers the editor's text, and gives a waiting message the context it sends with. */
	final void saveState(final Activity a)
	{
		if (messageEditor != null)
		{
			smsBody = messageEditor.getText().toString();
			subject = ((EditText)a.findViewById(R.id.subject)).getText().toString();
		}
		if (pendingSend != null)
			pendingSend.context = a.getApplicationContext();
	}

	/** Drops the draft of the thread the composer was opened with. */
	final void discardDraft()
	{
		if (!TextUtils.isEmpty(threadId))
			DraftStore.deleteDraft(getActivity(), threadId);
	}

	/** Finishes the screen, with a result when one is given. */
	final void closeComposer(final Intent result, final boolean animate, final int resultCode)
	{
		final Activity a = getActivity();
		if (a == null)
			return;
		hideKeyboard();
		if (result != null)
			a.setResult(resultCode, result);
		a.finish();
		if (!animate)
			a.overridePendingTransition(0, 0);
	}

	/** Leaves the app's screens after a send-and-leave. */
	final void exitAfterSend()
	{
		if (getActivity() != null)
			getActivity().finishAffinity();
	}

	/** The thread that was opened takes the composer's place. */
	final void closeAfterOpeningThread()
	{
		getActivity().finish();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_compose, menu);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu)
	{
		menu.findItem(R.id.call).setVisible(recipientCount > 0);
		menu.findItem(R.id.action_settings).setVisible(recipientCount > 0);
	}

	/** The picked contact's number goes into the address field, which onResume commits. */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		pickingContact = false;
		if (requestCode != 11 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;
		try (Cursor cursor = getActivity().getContentResolver().query(data.getData(), new String[]{Phone.NUMBER}, null, null, null))
		{
			if (cursor != null && cursor.moveToFirst())
				((TextView)getActivity().findViewById(R.id.address)).setText(cursor.getString(0));
		}
	}
}
