/*
 * Runs the screen for starting a new conversation: the user gathers recipients as clickable spans
 * in a recipients field, taking them from an autocomplete address field backed by the phone
 * contacts provider, a grid of starred contacts, contact groups or the system contact picker.
 * RecipientState turns those spans, or a thread id or address list given at launch, into a
 * recipient count plus comma-separated address and name strings, and resetComposer rebuilds that
 * snapshot after most edits. sendMessage commits any typed address, settles group, individual or
 * MMS sending, and hands off to send, which dispatches at once or runs a cancellable countdown
 * held in pendingSend. onPause turns unsent text into a draft on the thread that matches the
 * recipients. Contact, thread and photo lookups run on background threads and post their results
 * back through runOnUi.
 */
package cydalor.yaata.compose;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.mms.util.SqliteWrapper;
import com.lifeapps.android.sms.lifemessages.chats.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import cydalor.yaata.DraftStore;
import cydalor.yaata.Log;
import cydalor.yaata.PrefNames;
import cydalor.yaata.ThemeHelper;
import cydalor.yaata.activity.SettingsActivity;
import cydalor.yaata.activity.ThreadActivity;
import cydalor.yaata.data.AvatarLoader;
import cydalor.yaata.data.BitmapUtils;
import cydalor.yaata.chat.ChatInfo;
import cydalor.yaata.chat.ChatLookup;
import cydalor.yaata.data.ContactGroups;
import cydalor.yaata.data.ContactGroups.GroupEntry;
import cydalor.yaata.chat.ContactResolver;
import cydalor.yaata.chat.Conversation;
import cydalor.yaata.chat.ConversationLoader;
import cydalor.yaata.data.StarredContacts;
import cydalor.yaata.sending.SendSchedule;
import cydalor.yaata.ui.BubbleStyle;
import cydalor.yaata.ui.SwipeTouchListener;
import cydalor.yaata.ui.TextFormatter;
import cydalor.yaata.util.CallLauncher;
import cydalor.yaata.util.ForegroundState;

public final class NewThreadFragment extends ComposeFragment
{
	/**
	 * Created in onViewCreated and null before it; every listener that reads or edits the
	 * recipient spans or the address field goes through this object.
	 */
	public RecipientInput recipientInput;
	/**
	 * The recipient span the user last tapped to edit. The address field's TextWatcher clears it
	 * on every change, so RecipientSpan.onClick must set it after it writes the label into the
	 * field.
	 */
	RecipientInput.RecipientSpan selectedSpan;
	/**
	 * Current recipient snapshot. Most paths replace it with a new object instead of changing it,
	 * so code that must see the latest spans reads this field again rather than keeping a
	 * reference.
	 */
	RecipientState recipientState;

	/**
	 * Stores each launch value under a fixed key in the argument bundle, which onCreate reads back
	 * through readArguments; any of the strings may be null.
	 */
	public static NewThreadFragment newInstance(String threadID, String phoneNR, String subject, String smsBody, String mmsID, String uri, String mimeType, boolean windowed)
	{
		NewThreadFragment f = new NewThreadFragment();

		Bundle args = new Bundle();

		args.putString("PHONE_NR", phoneNR);
		args.putString("THREAD_ID", threadID);
		args.putString("SMS_BODY", smsBody);
		args.putString("SUBJECT", subject);
		args.putString("MMS_ID", mmsID);
		args.putString("URI", uri);
		args.putString("MIME_TYPE", mimeType);
		args.putBoolean("WINDOWED", windowed);

		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The compose theme is applied here, before onCreateView inflates the layout.
		super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(getActivity(), ThemeHelper.COMPOSE_THEME);
		// With the instance retained across configuration changes, fields such as recipientState
		// outlive the views, which is why the state below is only built when it is still null.
		setRetainInstance(true);
		readArguments();

		// A stored draft for the thread replaces any message body passed in the arguments.
		if(!TextUtils.isEmpty(threadId))
			if(DraftStore.hasDraft(getActivity(), threadId))
				smsBody = DraftStore.getDraft(getActivity(), threadId);

		if(recipientState == null)
		{
			// With a thread id the recipients come from that thread; otherwise phoneNumber is read
			// as a comma-separated list of addresses. Neither path touches the recipients field,
			// so this works before any view exists.
			recipientState = new RecipientState(threadId, phoneNumber);
			onRecipientsChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = null;

		// If the layout cannot be inflated, the host activity is finished and a null view is
		// returned.
		try
		{
			v = inflater.inflate(R.layout.fragment_new_thread, container, false);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			getActivity().finish();
		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Wires every control of the screen. The order matters: the conversation and message views
		// are set up first, recipientInput is created before the address field listeners and the
		// initial recipients use it, and resetComposer runs only after all listeners are attached.
		final AppCompatActivity a = (AppCompatActivity)getActivity();

		setChatInfo(null);

		initConversation(false, null);

		initMessageViews();

		// add custom view

		View actionbar_layout = getActivity().getLayoutInflater().inflate(R.layout.actionbar_new_thread, null);

		a.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(true);
		a.getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(false);
		a.getDelegate().getSupportActionBar().setCustomView(actionbar_layout);

		// let the action bar container wrap the height of the custom view

		View container = (View)a.getDelegate().getSupportActionBar().getCustomView().getParent();
		ViewGroup.LayoutParams params = container.getLayoutParams();

		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		container.setLayoutParams(params);

		container.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onActionBarClick(v);
			}
		});

		// The theme colour preference is a colour string that Color.parseColor turns into the
		// action bar colour.
		ThemeHelper.setActionBarColor(a, Color.parseColor(PrefNames.getThemeColor(a)));

		ImageView send = a.findViewById(R.id.send);

		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSendClick(v);
			}
		});

		send.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return onSendLongClick(a, v);
			}
		});

		// Only an upward swipe on the send button acts. sendLocked, set for a second by a long
		// press, stops a swipe from sending a second time.
		send.setOnTouchListener(new SwipeTouchListener(null, new SwipeTouchListener.SwipeCallbacks()
		{
			@Override
			public final void onSwipeLeft()
			{
			}

			@Override
			public final void onSwipeRight()
			{
			}

			@Override
			public final void onSwipeUp()
			{
				if(sendLocked)
					return;

				// Swipe mode 1 sends at once with mode 2. Mode 2 asks through askSendMethod, whose
				// first Runnable sends with mode 0 and whose second sends with mode 2. Any other
				// value leaves the swipe without effect.
				int sendMode = PrefNames.getSwipeSendMode(a);

				if(sendMode == 1)
				{
					sendMessage(2);
				}
				else if(sendMode == 2)
				{
					askSendMethod(new Runnable()
					{
						@Override
						public void run()
						{
							sendMode0();
						}
					}, new Runnable()
					{
						@Override
						public void run()
						{
							sendMode2();
						}
					});
				}
			}

			@Override
			public final void onSwipeDown()
			{
			}

			private void sendMode0()
			{
				sendMessage(0);
			}

			private void sendMode2()
			{
				sendMessage(2);
			}
		}));

		// Must exist before the TextWatcher, item-click and editor listeners below are registered,
		// because each of them calls into it.
		recipientInput = new RecipientInput();
		initAttachmentViews();

		final ContactListAdapter adapter = new ContactListAdapter(a);

		final ImageButton clear_address_bar = a.findViewById(R.id.clear_address_bar);

		final AutoCompleteTextView address = a.findViewById(R.id.address);

		address.setThreshold(0);
		address.setAdapter(adapter);
		// Taps on a suggestion row reach recipientInput.onItemClick, which turns the chosen number
		// into a span.
		address.setOnItemClickListener(recipientInput);

		address.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The watcher can fire while the fragment is detached, so it does nothing without
				// an activity or views.
				if(getActivity() == null)
					return;

				if(address == null)
					return;

				if(clear_address_bar == null)
					return;

				// clear any existing span reference, it is set again in the RecipientSpan.onClick method

				selectedSpan = null;

				// The address clear button follows whether the field holds text. updateClearButton
				// then sets the clear-recipients button and rebuilds the starred grid, so that
				// grid is refilled on every keystroke.
				if(address.getText().toString().length() == 0)
					clear_address_bar.setVisibility(View.GONE);
				else
					clear_address_bar.setVisibility(View.VISIBLE);

				recipientInput.updateClearButton();
			}
		});

		address.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				onAddressFocusChange(v, hasFocus);
			}
		});

		address.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				return onAddressEditorAction(address, v, actionId, event);
			}
		});

		address.setDropDownHorizontalOffset(-400);
		address.setDropDownAnchor(R.id.actionbar_layout);

		clear_address_bar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clearAddressField(address, v);
			}
		});

		final EditText recipients = a.findViewById(R.id.recipients);

		// Without this movement method the RecipientSpan instances in the field would not receive
		// taps, and RecipientSpan.onClick would never run.
		recipients.setMovementMethod(LinkMovementMethod.getInstance());

		// A long press is consumed and does nothing, because onRecipientsLongClick always returns
		// true.
		recipients.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return onRecipientsLongClick(v);
			}
		});

		recipients.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onRecipientsClick(v);
			}
		});

		final EditText message = a.findViewById(R.id.message_editor);

		message.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				onMessageFocusChange(v, hasFocus);
			}
		});

		message.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				return onMessageEditorAction(v, actionId, event);
			}
		});

		// Only enter-key mode 2 attaches the key listener that sends on Enter; with any other mode
		// Enter behaves as the editor's default.
		final int sendby = PrefNames.getEnterKeyMode(a);

		if(sendby == 2)
		{
			message.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(final View v, int keyCode, final KeyEvent event)
				{
					return onMessageKeyDown(message, v, keyCode, event);
				}
			});
		}

		ImageButton clear_recipients = a.findViewById(R.id.clear_recipients);

		clear_recipients.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clearRecipients(v);
			}
		});

		ImageButton add_person = a.findViewById(R.id.add_person);
		ImageButton add_group = a.findViewById(R.id.add_group);

		add_person.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onAddPersonClick(address, v);
			}
		});

		// Groups are read once, here on the UI thread. Menu item ids are indexes into this list,
		// so the same list goes to the menu and to its click handler.
		final ArrayList<GroupEntry> groups = ContactGroups.loadGroups(a);

		add_group.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAddGroupMenu(a, groups, address, v);
			}
		});

		// apply parameters, if any

		if(recipientState.addressCsv != null)
		{
			// addressCsv is a comma-separated list of recipients
			recipientInput.addRecipientsAsync(recipientState.addressCsv, true);

			if(recipientState.addressCsv.length() > 0)
				message.requestFocus();
		}

		ScrollView starred_scroll_layout = a.findViewById(R.id.starred_scroll_layout);

		int bgColor = PrefNames.getBackgroundColor(a);
		// The action bar text colour is derived from the theme colour, and the hint colour is
		// derived from both the theme colour and that text colour.
		int textColor = PrefNames.getActionBarTextColor(a, Color.parseColor(PrefNames.getThemeColor(getActivity())));
		int hintColor = ThemeHelper.getHintColor(Color.parseColor(PrefNames.getThemeColor(a)), textColor);

		starred_scroll_layout.setBackgroundColor(bgColor);

		address.setTextColor(textColor);
		recipients.setTextColor(textColor);

		address.setHintTextColor(hintColor);
		clear_address_bar.setColorFilter(textColor);
		clear_recipients.setColorFilter(textColor);

		add_person.setColorFilter(textColor);
		add_group.setColorFilter(textColor);

		// Spans requested by addRecipientsAsync above are added later on the UI thread, and each
		// of them triggers its own resetComposer. This call therefore only reflects spans already
		// present, and it replaces the thread-based state built in onCreate with one read from the
		// field.
		resetComposer();

		address.requestFocus();

		refreshEditor();

		// Set only after all listeners and views are wired.
		initialized = true;

		// Starred contacts are read off the UI thread; the grid is filled once
		// loadStarredInBackground posts refreshStarredList back.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				loadStarredInBackground();
			}
		}, "NewThreadFragment bind starred");

		thread.start();

		// bind messages

		if(messageEditor != null)
			messageEditor.setText(smsBody);

		// The editor starts with the draft or the passed body. It is made visible and the cursor
		// moved to the end only on a first creation (no saved state) and only when there is some
		// body, subject or media.
		if(!TextUtils.isEmpty(smsBody) || !TextUtils.isEmpty(subject) || !TextUtils.isEmpty(mediaUri))
		{
			if(savedInstanceState == null)
			{
				messageEditor.setSelection(smsBody != null ? smsBody.length() : 0);
				refreshEditor();
				a.findViewById(R.id.editor).setVisibility(View.VISIBLE);
			}
		}
	}

	private void onActionBarClick(View v)
	{
		recipientInput.showAddressField();
	}

	private void onSendClick(View v)
	{
		sendMessage(1);
	}

	/**
	 * Returns true so the long press is not also handled as a click. sendLocked stays set for one
	 * second, which keeps the swipe-up handler from sending again during that time.
	 */
	private boolean onSendLongClick(AppCompatActivity a, View v)
	{
		// send in the other way

		sendLocked = true;

		// Long-press mode 1 sends at once with mode 2. Mode 2 asks the user; its first Runnable
		// sends with mode 0 through sendWithDelay, its second with mode 2 through
		// sendWithoutDelay. Other values only set the lock.
		int sendMode = PrefNames.getLongPressSendMode(a);

		if(sendMode == 1)
		{
			sendMessage(2);
		}
		else if(sendMode == 2)
		{
			askSendMethod(new Runnable()
			{
				@Override
				public void run()
				{
					sendWithDelay();
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					sendWithoutDelay();
				}
			});
		}

		// avoid second press
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				clearSendLock();
			}
		}, 1000);

		return true;
	}

	private void sendWithoutDelay()
	{
		sendMessage(2);
	}

	private void sendWithDelay()
	{
		sendMessage(0);
	}

	private void clearSendLock()
	{
		try
		{
			sendLocked = false;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void onAddressFocusChange(View v, boolean hasFocus)
	{
		// Leaving the address field commits its text without forcing, so unusable input is cleared
		// with a toast, then the recipient state is rebuilt.
		if(!hasFocus)
		{
			recipientInput.commitAddress(false);
			resetComposer();
		}
	}

	private boolean onAddressEditorAction(AutoCompleteTextView address, TextView v, int actionId, KeyEvent event)
	{
		// Both a hardware Enter and the IME Done action land here. Non-empty text becomes a
		// recipient; an empty field sends focus to the message editor. Either way the event is
		// consumed.
		if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE))
		{
			if(!TextUtils.isEmpty(address.getText()))
			{
				recipientInput.commitAddress(false);
				resetComposer();
			}
			else
			{
				messageEditor.requestFocus();
			}

			return true;
		}

		return false;
	}

	/**
	 * The dropdown is dismissed before the text is cleared. The cleared text triggers the
	 * TextWatcher, which hides the clear button.
	 */
	private static void clearAddressField(AutoCompleteTextView address, View v)
	{
		address.dismissDropDown();
		address.setText(null);
	}

	private void onRecipientsClick(View v)
	{
		recipientInput.showAddressField();
	}

	private void onMessageFocusChange(View v, boolean hasFocus)
	{
		if(hasFocus)
		{
			if(!recipientInput.isRecipientsEmpty())
				recipientInput.ensureActivity();
		}
	}

	private boolean onMessageEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if(actionId == EditorInfo.IME_ACTION_SEND)
		{
			sendMessage(1);
			return true;
		}

		return false;
	}

	private boolean onMessageKeyDown(final EditText message, View v, int keyCode, final KeyEvent event)
	{
		// Only ACTION_DOWN of Enter sends, so one key press sends once. Focus goes back to the
		// editor 250 ms later, after the send has changed the layout.
		if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
		{
			sendMessage(1);
			message.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					focusEditor(message);
				}
			}, 250);

			return true;
		}

		return false;
	}

	private static void focusEditor(final EditText message)
	{
		try
		{
			message.requestFocus();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Clearing the text removes every span. loadFromRecipientField then finds none and hides the
	 * field, and resetComposer builds an empty state.
	 */
	private void clearRecipients(View v)
	{
		((EditText)getActivity().findViewById(R.id.recipients)).setText(null);
		recipientState.loadFromRecipientField();
		resetComposer();
	}

	private void onAddPersonClick(final AutoCompleteTextView address, View v)
	{
		hideKeyboard();
		// A single space starts the autocomplete filter. In runQueryOnBackgroundThread the space
		// becomes the number argument "%%" once separators are stripped, which matches every row
		// that has a number, so the whole contact list is offered.
		address.setText(" ");
	}

	private void showAddGroupMenu(final AppCompatActivity a, final ArrayList<GroupEntry> groups, final AutoCompleteTextView address, View anchor)
	{
		final PopupMenu popup = new PopupMenu(a, anchor);
		Menu menu = popup.getMenu();

		// Fixed entries use negative ids so they cannot clash with group indexes, which start at
		// 0.
		menu.add(0, -2, 0, R.string.select_from_list);
		menu.add(0, -1, 0, R.string.from_contacts_app);

		if(!groups.isEmpty())
		{
			// Each group gets its list index as id and index + 1 as order, so the two fixed
			// entries at order 0 stay first. With groups A and B, A gets id 0 and order 1, and B
			// gets id 1 and order 2.
			int sort_key = 0;

			for(GroupEntry g : groups)
				menu.add(0, sort_key, sort_key++ + 1, g.name);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				return onAddGroupMenuItem(address, groups, item);
			}
		});

		popup.show();
	}

	/**
	 * Id -1 opens the system contact picker, id -2 shows the whole contact list, and any other id
	 * is a group index whose members load on a background thread behind a wait dialog. Every path
	 * returns true.
	 */
	private boolean onAddGroupMenuItem(final AutoCompleteTextView address, final ArrayList<GroupEntry> groups, final MenuItem item)
	{
		final Activity a = getActivity();

		// launch contacts app
		if(item.getItemId() == -1)
		{
			try
			{
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
				contactPickerIntent.setType(Phone.CONTENT_TYPE);
				// The flag is set before the picker opens, so onPause skips turning the recipients
				// into a draft while the picker covers this screen.
				pickingContact = true;
				startActivityForResult(contactPickerIntent, 11);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else if(item.getItemId() == -2)
		{
			// Same single-space trick as the add-person button. The keyboard is hidden 20 ms
			// later, after the field has reacted to the new text.
			address.setText(" ");
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					hideKeyboard();
				}
			}, 20);
		}
		else if(a == null)
		{
			return true;
		}
		else if(a.isFinishing())
		{
			return true;
		}
		else
		{
			// A non-cancelable dialog stays up until applyGroupRecipients dismisses it on the UI
			// thread.
			final MaterialDialog wait = new MaterialDialog.Builder(a)
				.content(R.string.dialog_wait)
				.progress(true, 0)
				.cancelable(false)
				.backgroundColor(PrefNames.getDialogBackgroundColor(a))
				.positiveColor(PrefNames.getAccentColor(a))
				.negativeColor(PrefNames.getAccentColor(a))
				.theme(ThemeHelper.getDialogTheme(a))
				.show();

			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					loadGroupRecipients(groups, item, a, wait);
				}
			}, "NewThreadFragment Add Group");

			t.start();
		}

		return true;
	}

	private void loadGroupRecipients(final ArrayList<GroupEntry> groups, MenuItem item, final Activity a, final MaterialDialog wait)
	{
		// Runs on the group thread. memberIds is a comma-separated list; each id yields entries
		// whose addresses are appended with a trailing comma, as in "a1,a2,". String.split drops
		// the trailing empty piece later. An exception keeps whatever was gathered so far,
		// possibly an empty string.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		String addresses = "";

		try
		{
			if(!TextUtils.isEmpty(groups.get(item.getItemId()).memberIds))
			{
				String[] ids = groups.get(item.getItemId()).memberIds.split(",");
				ArrayList<GroupEntry> ges;

				for(String id : ids)
				{
					ges = ContactGroups.loadMembers(a, id);

					for(GroupEntry ge : ges)
						addresses += ge.address + ",";
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		final String recipients = addresses;

		runOnUi(new Runnable()
		{
			@Override
			public void run()
			{
				applyGroupRecipients(wait, recipients);
			}
		});
	}

	/**
	 * The dialog is dismissed first, so it closes even if adding recipients throws. An empty list
	 * makes addRecipientsAsync return at once.
	 */
	private void applyGroupRecipients(final MaterialDialog wait, String recipients)
	{
		try
		{
			if(wait != null)
				wait.dismiss();

			// recipients are comma-separated

			recipientInput.addRecipientsAsync(recipients, true);
			resetComposer();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void loadStarredInBackground()
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		Activity a = getActivity();

		if(a == null)
			return;

		// Runs on the starred thread. populateStarredGrid later calls getStarred again on the UI
		// thread and adds nothing while StarredContacts reports it is loading.
		StarredContacts.getInstance().getStarred(a);

		runOnUi(new Runnable()
		{
			@Override
			public void run()
			{
				refreshStarredList();
			}
		});
	}

	private void refreshStarredList()
	{
		try
		{
			recipientInput.showStarredGrid();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final AutoCompleteTextView address = getActivity().findViewById(R.id.address);
		Intent i;

		// Home and discard detach the adapter before closing the composer. Discard also deletes
		// the draft and empties the editor.
		switch (item.getItemId())
		{
			case android.R.id.home:
				address.setAdapter(null);
				closeComposer(null, false, 0);
			break;
			case R.id.discard:
				address.setAdapter(null);
				discardDraft();
				messageEditor.setText(null);
				closeComposer(null, false, 0);
			break;
			case R.id.call:
				// firstAddress is only filled from recipient spans, so call and settings need at
				// least one span. The call number has its spaces and dashes removed, and a null
				// address is passed to CallLauncher as null.
				String s = (recipientState.firstAddress != null) ? recipientState.firstAddress.replace(" ", "").replace("-", "") : null;
				CallLauncher.call(getActivity(), s);
				break;
			case R.id.action_settings:
				if(!TextUtils.isEmpty(recipientState.firstAddress))
				{
					i = new Intent(getActivity(), SettingsActivity.class);
					i.putExtra("phone", recipientState.firstAddress);
					startActivity(i);
				}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The send countdown's onFinish checks this "APP" state to choose between dispatching here
		// and sending in the background.
		ForegroundState.setState("APP");

		// A forced commit turns text left in the address field into a span; text with no letter or
		// digit stays in place without a toast.
		recipientInput.commitAddress(true);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Turns unsent text into a draft. A pending delayed send is suspended, and nothing else is
		// done while one exists or while the contact picker is open. Otherwise typed text is
		// committed and, when there are recipients, the state is rebuilt, its thread id looked up
		// from the address list, and the editor text saved as that thread's draft on a background
		// thread.
		saveState(getActivity());

		if(pendingSend != null)
			pendingSend.suspend();

		try
		{
			if(pendingSend == null)
			{
				if(!pickingContact)
				{
					recipientInput.commitAddress(true);

					if(recipientState.count != 0)
					{
						recipientInput.commitAddress(true);

						recipientState = new RecipientState();
						onRecipientsChanged();

						if(!TextUtils.isEmpty(recipientState.addressCsv))
						{
							try
							{
								// The state is rebuilt around the thread id so that saveDraft,
								// which reads recipientState.threadAddress, writes to that thread.
								String newThreadId = DraftStore.getThreadIdForAddresses(getActivity(), recipientState.addressCsv);

								recipientState = new RecipientState(newThreadId, null);
								onRecipientsChanged();

								// The text is read here on the UI thread; only the value is passed
								// to the background thread.
								final String msg = ((EditText)getActivity().findViewById(R.id.message_editor)).getText().toString();

								Thread t = new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										saveDraft(msg);
									}
								}, "new thread save draft");

								t.start();
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// Cleared last, after the draft has been handed off, so the countdown sees the app as not
		// in the foreground from here on.
		ForegroundState.setState("");
	}

	/**
	 * Clears the grid, then adds one tile for each starred contact that is not already a
	 * recipient. The grid stays empty while StarredContacts is still loading.
	 */
	final void populateStarredGrid()
	{
		final Activity a = getActivity();
		GridLayout grid = a.findViewById(R.id.starred_layout);
		grid.removeAllViews();

		if(!StarredContacts.getInstance().isLoading() && a != null)
		{
			ArrayList<ChatInfo> starred = StarredContacts.getInstance().getStarred(a);
			DisplayMetrics metrics = new DisplayMetrics();
			a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Columns come from the width in dp minus 10, divided by 63. For example, a 1080 px
			// wide screen at density 3 is 360 dp, and (360 - 10) / 63 gives 5 columns.
			float density = getResources().getDisplayMetrics().density;

			// one column per 63dp of screen width
			grid.setColumnCount(((int)(metrics.widthPixels / density) - 10) / 63);

			for(final ChatInfo contact : starred)
			{
				// hasRecipient is called with setVisibility false so that building the grid does
				// not show or hide the recipients field.
				if(contact != null && !recipientState.hasRecipient(a, contact.address, false))
				{
					RelativeLayout item = (RelativeLayout)LayoutInflater.from(a).inflate(R.layout.starred_item, grid, false);
					ImageButton image = item.findViewById(R.id.image);
					TextView name = item.findViewById(R.id.name);

					name.setTypeface(ThemeHelper.getTypeface(a));
					name.setText(contact.getDisplayName());
					image.setImageBitmap(contact.photo);
					// The tag carries the contact to onStarredClick.
					image.setTag(contact);

					image.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onStarredClick(v);
						}
					});

					image.setOnLongClickListener(new View.OnLongClickListener()
					{
						@Override
						public boolean onLongClick(View v)
						{
							return onStarredLongClick(contact, v);
						}
					});

					try
					{
						grid.addView(item);
					}
					catch(Throwable ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Adds the contact as a span and clears the address field. Rebuilding the state shows the
	 * field again, which refills this grid without the tile just used.
	 */
	private void onStarredClick(View v)
	{
		ChatInfo contact = (ChatInfo)v.getTag();
		recipientInput.addRecipientSpan(contact.getDisplayName(), contact.address, true);
		recipientState.loadFromRecipientField();
		resetComposer();
	}

	/**
	 * Returns true so the long press does not also add the contact. The thread lookup runs on a
	 * new thread.
	 */
	private boolean onStarredLongClick(final ChatInfo contact, View v)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				openStarredThread(contact);
			}
		}).start();

		return true;
	}

	/**
	 * Opens the contact's conversation only when a conversation for its thread id loads; otherwise
	 * nothing happens.
	 */
	private void openStarredThread(ChatInfo contact)
	{
		String threadID = DraftStore.getThreadIdForAddress(getActivity(), contact.address);
		Conversation conversation = ConversationLoader.getConversation(getActivity(), threadID);

		if(conversation != null)
			openThread(Long.toString(conversation.threadId));
	}

	/**
	 * recipientState.threadAddress holds the thread id set in onPause. The old draft is deleted
	 * first, so empty text leaves no draft behind.
	 */
	private void saveDraft(String msg)
	{
		DraftStore.deleteDraft(getActivity(), recipientState.threadAddress);

		try
		{
			if(!TextUtils.isEmpty(msg))
			{
				DraftStore.saveDraft(getActivity(), recipientState.threadAddress, msg);
				return;
			}

			// drop the thread again if it holds no messages
			if(DraftStore.getMessageCount(getActivity(), recipientState.threadAddress) == 0)
				DraftStore.deleteThread(getActivity(), recipientState.threadAddress);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Modes pass through to the end of sending: 1 closes the composer, 2 closes it and calls
	 * exitAfterSend, and 0 leaves the screen open. Typed text is committed with force and the
	 * state rebuilt before recipients are counted, and without recipients nothing is sent.
	 */
	private void sendMessage(final int mode)
	{
		recipientInput.commitAddress(true);
		recipientState = new RecipientState();
		onRecipientsChanged();

		if(recipientState.count == 0)
			return;

		// Several recipients need a choice: 0 means asGroup true without forced MMS, 1 means
		// separate messages, and 2 means a group MMS that also sets sendAsGroup. A remembered
		// choice is used without asking.
		if(recipientState.count > 1)
		{
			if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("mms_chat_choice_remember_my_choice", false))
			{
				int choice = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("mms_chat_choice", 0);

				if(choice == 2)
				{
					sendAsGroup = true;
					send(mode, true, true);
					return;
				}

				if(choice == 1)
				{
					send(mode, false, false);
					return;
				}

				if(choice == 0)
					send(mode, true, false);

				// A remembered value outside 0 to 2 falls through here and sends nothing.
				return;
			}

			// No dialog is shown on an activity that is finishing.
			if(getActivity().isFinishing())
				return;

			((Spinner)new MaterialDialog.Builder(getActivity())
				.title(R.string.dialog_send_to_multiple_recipients)
				.negativeText(R.string.dialog_cancel)
				.positiveText(R.string.scheduled_dialog_send)
				.customView(R.layout.dialog_send_to_multiple, true)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public final void onClick(MaterialDialog dialog)
					{
						// The spinner positions use the same 0, 1, 2 mapping as the stored choice.
						// The position is saved every time the dialog confirms, and is also used
						// to preselect the spinner next time; the remember flag is only ever
						// switched on here.
						int selectedItemPosition = ((Spinner)dialog.findViewById(R.id.spinner)).getSelectedItemPosition();

						if(selectedItemPosition == 2)
						{
							sendAsGroup = true;
							send(mode, true, true);
						}
						else if(selectedItemPosition == 1)
						{
							send(mode, false, false);
						}
						else if(selectedItemPosition == 0)
						{
							send(mode, true, false);
						}

						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
							.putInt("mms_chat_choice", selectedItemPosition).apply();

						if(((CheckBox)dialog.findViewById(R.id.remember_my_choice)).isChecked())
						{
							PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
								.putBoolean("mms_chat_choice_remember_my_choice", true).apply();
						}
					}
				})
				.backgroundColor(PrefNames.getDialogBackgroundColor(getActivity()))
				.positiveColor(PrefNames.getAccentColor(getActivity()))
				.negativeColor(PrefNames.getAccentColor(getActivity()))
				.theme(ThemeHelper.getDialogTheme(getActivity()))
				.show()
				.findViewById(R.id.spinner))
				.setSelection(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("mms_chat_choice", 0));

			return;
		}

		// A single recipient is always sent with asGroup true and no forced MMS.
		send(mode, true, false);
	}

	private void send(final int mode, final boolean asGroup, final boolean forceMms)
	{
		final boolean mms = isMms();
		final LinearLayout messageEditorLayout = getActivity().findViewById(R.id.message_editor_layout);
		final LinearLayout bubble = getActivity().findViewById(R.id.bubble);
		ImageView mmsImage = getActivity().findViewById(R.id.mms_image);
		final ImageView sendButton = getActivity().findViewById(R.id.send);
		TextView charCounter = getActivity().findViewById(R.id.char_counter);
		final EditText message = getActivity().findViewById(R.id.message_editor);
		EditText subjectEditor = getActivity().findViewById(R.id.subject);
		final String body = message.getText().toString();
		final String subjectText = subjectEditor.getText().toString();
		// Captured now, so a later cancel knows whether the subject must be restored.
		final boolean group = this.sendAsGroup;
		TextView bubbleSubject = bubble.findViewById(R.id.mms_subject);
		TextView textPreview = bubble.findViewById(R.id.text_preview);

		// a delayed send is already running: send it right away
		if(pendingSend != null)
		{
			// onFinish is called by hand so the pending message goes out now; cancel then stops
			// the timer so it does not reach onFinish again.
			if(sendTimer != null)
			{
				sendTimer.onFinish();
				sendTimer.cancel();
			}

			sendTimer = null;
			return;
		}

		// Plain text with an empty body is not sent, while an MMS with only attachments or a
		// subject goes ahead.
		if(body.length() == 0 && !isMms())
			return;

		// Clears any "aborted" mark from an earlier cancel, which would otherwise stop this send
		// in onFinish.
		bubble.setTag(null);
		messageEditorLayout.setVisibility(View.INVISIBLE);
		setAttachmentsVisible(false);
		textPreview.setText(TextFormatter.format(getActivity(), body));

		Bitmap thumbnail;

		// The preview bubble shows only the first attachment's thumbnail.
		if(attachments.size() > 0)
			thumbnail = attachments.get(0).thumbnail;
		else
			thumbnail = null;

		if(thumbnail != null)
		{
			mmsImage.setVisibility(View.VISIBLE);
			mmsImage.setImageBitmap(thumbnail);
		}
		else
		{
			mmsImage.setVisibility(View.GONE);
		}

		if(body.length() == 0)
			textPreview.setVisibility(View.GONE);
		else
			textPreview.setVisibility(View.VISIBLE);

		bubble.setBackgroundDrawable(BubbleStyle.createBackground(getActivity(), null, true));
		textPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefNames.getFontSize(getActivity(), null));
		textPreview.setTextColor(PrefNames.getFontColor(getActivity(), null));

		if(!TextUtils.isEmpty(subjectText))
		{
			bubbleSubject.setTypeface(null, Typeface.BOLD);
			bubbleSubject.setVisibility(View.VISIBLE);
			bubbleSubject.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefNames.getFontSize(getActivity(), null));
			bubbleSubject.setTextColor(PrefNames.getFontColor(getActivity(), null));
			bubbleSubject.setText(TextFormatter.format(getActivity(), subjectText));
		}
		else
		{
			bubbleSubject.setVisibility(View.GONE);
		}

		bubble.setVisibility(View.VISIBLE);
		animateBubble();

		// The signature is chosen for the current comma-separated recipient list.
		final String signature = PrefNames.getSignature(getActivity(), recipientState.addressCsv);
		final RelativeLayout delayedContainer = getActivity().findViewById(R.id.delayed_container);
		final DonutProgress progress = delayedContainer.findViewById(R.id.progress);
		ImageView cancelDelay = delayedContainer.findViewById(R.id.cancel_delay);
		// The delay from settings is in milliseconds; it is the countdown length and also the
		// progress maximum, so progress counts elapsed milliseconds.
		final int delay = PrefNames.getSendDelay(getActivity());

		cancelDelay.setColorFilter(Color.WHITE);

		int strokeColor = BubbleStyle.strokeShade(Color.RED, 0.8F);
		int fillColor = BubbleStyle.fillShade(Color.RED, 0.8F);

		progress.setFinishedStrokeColor(strokeColor);
		progress.setUnfinishedStrokeColor(Color.WHITE);
		progress.setUnfinishedStrokeWidth(12.0F);
		progress.setFinishedStrokeWidth(10.0F);
		progress.setTextColor(16777215);
		progress.setInnerBackgroundColor(fillColor);
		progress.setPadding(0, 0, 0, 0);
		progress.setMax(delay);
		progress.setProgress(0);

		// A countdown runs only when a delay is set and no schedule is active; otherwise the
		// message is dispatched at once below.
		schedule = SendSchedule.refresh(schedule);
		charCounter.setVisibility(View.INVISIBLE);

		if(delay != 0 && schedule == null)
		{
			// delayed sending: show a countdown that can still be canceled
			pendingSend = new PendingSend(null, null, mode, mms, recipientState.addressCsv, recipientState.nameCsv, subjectText, body, attachments, signature, asGroup, forceMms);
			// The editor is emptied now; the body lives on in pendingSend and in the cancel
			// listener's closure.
			message.setText("");
			delayedContainer.setVisibility(View.VISIBLE);

			// Runs for delay + 20 ms and ticks every 10 ms. With a 3000 ms delay, a tick with 1510
			// ms left shows 3000 - 1510 - 10 = 1480.
			sendTimer = new CountDownTimer(delay + 20, 10L)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					progress.setProgress((int)(delay - millisUntilFinished - 10L));

					// Within the last 30 ms the bar is drawn full, so it never stops short because
					// of tick timing.
					if(millisUntilFinished <= 30L)
					{
						progress.setProgress(delay);
						return;
					}

					if(millisUntilFinished <= 20L)
						delayedContainer.setVisibility(View.GONE);
				}

				@Override
				public void onFinish()
				{
					delayedContainer.setVisibility(View.GONE);
					// onCancelDelayClick sets this tag before it calls onFinish, so a canceled
					// send only shows a toast.
					String tag = (String)bubble.getTag();

					if(tag != null && tag.equals("aborted"))
					{
						Toast.makeText(getActivity(), getText(R.string.toast_sending_canceled), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The message is dispatched here only while the screen is open and the app is
						// in the foreground. Otherwise, also once the screen has closed, the pending
						// send is handed to background sending below.
						if(getActivity() != null && ForegroundState.isState("APP"))
						{
							// pendingSend is cleared before dispatch so that a send request
							// arriving during the close delay is not taken as a countdown to end
							// early.
							pendingSend = null;
							bubble.setVisibility(View.GONE);
							messageEditorLayout.setVisibility(View.INVISIBLE);
							sendButton.setVisibility(View.GONE);

							if(PrefNames.hideKeyboardAfterSend(getActivity()))
								hideKeyboard();

							Log.info("Sending/delayed sending");

							dispatchMessage(mms, null, recipientState.addressCsv, recipientState.nameCsv, subjectText, body, attachments, signature, asGroup, forceMms);

							// The composer closes 3000 ms after an MMS and 1500 ms after an SMS,
							// while the bubble animation plays out.
							new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									finishAfterSend(mode);
								}
							}, mms ? 3000L : 1500L);

							return;
						}

						// Reached when the screen is gone or the app is in the background; the
						// pending send is handed to background sending.
						if(pendingSend != null)
							pendingSend.sendInBackground();
					}

					pendingSend = null;

					// After a cancel or a background handoff the editor comes back, with the
					// cursor at the end of any restored text.
					if(getActivity() != null)
					{
						try
						{
							sendButton.setVisibility(View.VISIBLE);
							bubble.setVisibility(View.GONE);
							messageEditorLayout.setVisibility(View.VISIBLE);
							message.setSelection(message.getText().length());
							updateCharCounter();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}

				// Same mode rules as onSendFinished: mode 1 closes, mode 2 closes and exits, and
				// mode 0 does neither.
				private void finishAfterSend(int sendMode)
				{
					try
					{
						if(sendMode == 1)
						{
							closeComposer(null, false, 0);
							return;
						}

						if(sendMode == 2)
						{
							closeComposer(null, false, 0);
							exitAfterSend();
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}.start();

			cancelDelay.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onCancelDelayClick(message, body, group, subjectText, bubble, v);
				}
			});

			return;
		}

		// Immediate path: the editor is hidden and emptied before dispatch, then the same close
		// delay as the countdown applies.
		message.setText("");
		bubble.setVisibility(View.GONE);
		messageEditorLayout.setVisibility(View.INVISIBLE);
		sendButton.setVisibility(View.GONE);

		dispatchMessage(mms, null, recipientState.addressCsv, recipientState.nameCsv, subjectText, body, attachments, signature, asGroup, forceMms);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				onSendFinished(mode);
			}
		}, mms ? 3000L : 1500L);
	}

	/**
	 * Mode 1 closes the composer, mode 2 also calls exitAfterSend, and mode 0 leaves the screen
	 * open.
	 */
	private void onSendFinished(int mode)
	{
		try
		{
			if(mode == 1)
			{
				Log.info("finished activity");
				closeComposer(null, false, 0);
				return;
			}

			if(mode == 2)
			{
				Log.info("finished activity");
				closeComposer(null, false, 0);
				exitAfterSend();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Puts back the body, attachments and, for group sends, the subject. The "aborted" tag must be
	 * set before onFinish runs so that onFinish restores the editor instead of dispatching.
	 */
	private void onCancelDelayClick(EditText message, String body, boolean group, String subjectText, LinearLayout bubble, View v)
	{
		message.setText(body);
		message.setSelection(body.length());

		if(group)
			setSubject(subjectText, false);

		restoreAttachments();
		updateCharCounter();
		bubble.clearAnimation();
		bubble.setTag("aborted");

		if(sendTimer != null)
		{
			sendTimer.onFinish();
			sendTimer.cancel();
			sendTimer = null;
		}
	}

	/**
	 * Rebuilds the recipient snapshot from the spans now in the field and copies its count into
	 * recipientCount, which the character counter reads next.
	 */
	final void resetComposer()
	{
		recipientState = new RecipientState();
		recipientCount = recipientState.count;
		updateCharCounter();
		onRecipientsChanged();
		updateTitle();
	}

	/**
	 * The current editor text goes with the intent as SMS_BODY, so typed text moves to the opened
	 * thread. openingThread suppresses bad-recipient toasts while the screen closes.
	 */
	private void openThread(String threadID)
	{
		Intent intent = new Intent(getActivity(), ThreadActivity.class);
		intent.putExtra("POPUP_WINDOW", false);
		intent.putExtra("THREAD_ID", threadID);
		intent.putExtra("WINDOWED", false);
		intent.putExtra("SMS_BODY", messageEditor.getText().toString());
		openingThread = true;
		getActivity().startActivity(intent);
		closeAfterOpeningThread();
	}

	private static boolean onRecipientsLongClick(View v)
	{
		return true;
	}

	/**
	 * Recipient snapshot built from one of three sources: a thread id, a comma-separated address
	 * list, or the spans in the recipients field. displayText joins with ", " while addressCsv and
	 * nameCsv join with ",". For example, a span labelled Ann with number n1 and an unlabelled n2
	 * give "Ann, n2", "n1,n2" and "Ann,n2".
	 */
	public final class RecipientState
	{
		/**
		 * Set only by addSpans, so it stays null for states built from a thread id or an address
		 * list.
		 */
		String firstAddress;
		private ChatInfo firstContact;
		/**
		 * Holds the thread id passed to the two-argument constructor; saveDraft uses it as that
		 * thread's key.
		 */
		public String threadAddress;
		private String threadRecipients;
		public int count;
		private ChatInfo[] contacts;
		private String displayText;
		String addressCsv;
		String nameCsv;

		RecipientState()
		{
			loadFromRecipientField();
		}

		/**
		 * Thread-id path: the thread's recipient ids are space-separated, and each id is resolved
		 * to an address and a contact. The address-list path splits on commas and rebuilds
		 * this.addressCsv from each contact's address. Both paths set count to the number of
		 * parts, and with neither source the state stays empty with null strings.
		 */
		RecipientState(String threadAddress, String addressCsv)
		{
			// use threadAddress if thread has one

			if(!TextUtils.isEmpty(threadAddress))
			{
				firstContact = ChatLookup.get(getActivity(), DraftStore.getFirstAddress(getActivity(), threadAddress));
				this.threadAddress = threadAddress;
				this.threadRecipients = DraftStore.getRecipientIds(getActivity(), this.threadAddress);

				if(!TextUtils.isEmpty(threadRecipients))
				{
					String[] parts = threadRecipients.split(" ");
					contacts = new ChatInfo[parts.length];
					count = parts.length;
					ChatInfo contact;

					for(int i = 0; i < parts.length; i++)
					{
						contact = contacts[i] = ChatLookup.get(getActivity(), DraftStore.getAddressForRecipientId(getActivity(), parts[i]));

						// The first pass starts the strings at "" because += on a null field would
						// add the text "null".
						if(i > 0)
						{
							this.displayText += ", ";
							this.addressCsv += ",";
							this.nameCsv += ",";
						}
						else
						{
							this.displayText = "";
							this.addressCsv = "";
							this.nameCsv = "";
						}

						this.displayText += contact.getDisplayName();
						this.addressCsv += contact.address;
						this.nameCsv += contact.getDisplayName();
					}
				}
			}
			else if(!TextUtils.isEmpty(addressCsv))
			{
				// else use addressCsv - one or more comma-separated recipient addresses

				String[] parts = addressCsv.split(",");
				// The parameter addressCsv shadows the field, so the input list is only read here
				// and the field holds the rebuilt list.
				contacts = new ChatInfo[parts.length];
				count = parts.length;
				ChatInfo contact;

				for(int i = 0; i < parts.length; i++)
				{
					contact = contacts[i] = ChatLookup.get(getActivity(), parts[i]);

					if(i > 0)
					{
						this.displayText += ", ";
						this.addressCsv += ",";
						this.nameCsv += ",";
					}
					else
					{
						this.displayText = "";
						this.addressCsv = "";
						this.nameCsv = "";
					}

					this.displayText += contact.getDisplayName();
					this.addressCsv += contact.address;
					this.nameCsv += contact.getDisplayName();
				}
			}
		}

		/**
		 * With no spans the field is hidden and the state stays empty. Otherwise the fields and
		 * count are filled before this returns, as its callers read them next.
		 */
		final void loadFromRecipientField()
		{
			if(getActivity() == null)
				return;

			EditText recipients = getActivity().findViewById(R.id.recipients);

			if(recipients == null)
				return;

			Editable recipients_text = recipients.getText();
			// Fetched once and made final so the Runnable below can use it.
			final RecipientInput.RecipientSpan[] spans = recipients_text.getSpans(0, recipients_text.length(), RecipientInput.RecipientSpan.class);

			// With no spans the field is hidden and none of the fields are set.
			if(spans.length == 0)
			{
				recipientInput.hideRecipients();
				return;
			}

			recipientInput.showRecipients();

			// run is called directly instead of start, so addSpans runs on the calling thread
			// before this method returns.
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					addSpans(spans);
				}
			}, "read from spans");

			t.run();
		}

		/**
		 * Appends to whatever this object already holds; with count 0 the strings start afresh,
		 * and the first span also sets firstAddress and firstContact. recipientCount is updated
		 * after each span.
		 */
		private void addSpans(RecipientInput.RecipientSpan[] spans)
		{
			String displayText;

			for(RecipientInput.RecipientSpan span : spans)
			{
				displayText = span.normalizedNumber;
				String name = span.label;

				// A span's label is shown when it has one; otherwise its normalized number is
				// shown.
				if(!TextUtils.isEmpty(name))
					displayText = name;

				if(this.count > 0)
				{
					this.displayText += ", ";
					this.addressCsv += ",";
					this.nameCsv += ",";
				}
				else
				{
					// the first recipient also gives the first address and contact
					this.firstAddress = span.normalizedNumber;
					this.displayText = "";
					this.addressCsv = "";
					this.nameCsv = "";
					this.firstContact = ChatLookup.get(getActivity(), span.normalizedNumber);
				}

				this.displayText += displayText;
				this.addressCsv += span.normalizedNumber;
				this.nameCsv += displayText;
				this.count++;

				recipientCount = count;
			}
		}

		/**
		 * Reads the spans from the field, not this object's fields. PhoneNumberUtils.compare
		 * allows numbers that differ in formatting to match. With setVisibility set, the field is
		 * also shown or hidden, and an empty field returns false before any comparison.
		 */
		final boolean hasRecipient(final Context cx, final String address, boolean setVisibility)
		{
			Editable recipients_text = ((EditText)getActivity().findViewById(R.id.recipients)).getText();
			RecipientInput.RecipientSpan[] spans = recipients_text.getSpans(0, recipients_text.length(), RecipientInput.RecipientSpan.class);

			if(setVisibility)
			{
				if(spans.length == 0)
				{
					recipientInput.hideRecipients();
					return false;
				}

				recipientInput.showRecipients();
			}

			for(RecipientInput.RecipientSpan span : spans)
			{
				if(PhoneNumberUtils.compare(cx, span.normalizedNumber, address))
					return true;
			}

			return false;
		}
	}

	/**
	 * Turns typed text, chosen suggestions and address lists into RecipientSpan entries in the
	 * recipients field, and sets the visibility of the address field, the recipients field, the
	 * clear button and the starred grid.
	 */
	public final class RecipientInput implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(final AdapterView<?> parent, View view, int position, long id)
		{
			Cursor cursor = (Cursor)parent.getItemAtPosition(position);

			AutoCompleteTextView address = getActivity().findViewById(R.id.address);

			String stringSelected = address.getText().toString();
			// Column 1 of the adapter's cursor is the phone number.
			String selected = cursor.getString(1);

			// The selected number is added only when it differs from the typed text both as a
			// string and as a phone number; a matching number is left to commitAddress.
			if(!stringSelected.equals(selected))
			{
				if(!PhoneNumberUtils.compare(getActivity(),
					ChatInfo.normalizeAddress(stringSelected), ChatInfo.normalizeAddress(selected)))
				{
					addRecipientsAsync(selected, true);
				}
			}
		}

		final void ensureActivity()
		{
			getActivity();
		}

		/**
		 * Shows the address field and the group button and focuses the field, then updates the
		 * clear-recipients button, which needs the field to be visible.
		 */
		final void showAddressField()
		{
			final AutoCompleteTextView address = getActivity().findViewById(R.id.address);
			final ImageButton add_group = getActivity().findViewById(R.id.add_group);
			address.setVisibility(View.VISIBLE);
			add_group.setVisibility(View.VISIBLE);
			address.requestFocus();
			this.updateClearButton();
		}

		private boolean isAddressVisible()
		{
			AutoCompleteTextView address = getActivity().findViewById(R.id.address);
			return address.getVisibility() == View.VISIBLE;
		}

		/**
		 * Empty means the field text has no characters, spans or not. Without an activity it
		 * counts as empty.
		 */
		final boolean isRecipientsEmpty()
		{
			if(getActivity() == null)
				return true;

			EditText recipients = getActivity().findViewById(R.id.recipients);
			return recipients.getText().length() == 0;
		}

		final void hideRecipients()
		{
			EditText r = getActivity().findViewById(R.id.recipients);
			r.setVisibility(View.GONE);
			updateClearButton();
		}

		final void showRecipients()
		{
			EditText r = getActivity().findViewById(R.id.recipients);
			r.setVisibility(View.VISIBLE);
			updateClearButton();
		}

		final void updateClearButton()
		{
			if(getActivity() == null)
				return;

			ImageButton clear_recipients = getActivity().findViewById(R.id.clear_recipients);

			// The clear-recipients button shows only while the address field is visible and the
			// field holds text.
			if(isAddressVisible() && !isRecipientsEmpty())
				clear_recipients.setVisibility(View.VISIBLE);
			else
				clear_recipients.setVisibility(View.GONE);

			// Called on every address edit and visibility change, so the starred grid is rebuilt
			// each time.
			showStarredGrid();
		}

		final void showStarredGrid()
		{
			if(getActivity() != null)
			{
				GridLayout g = getActivity().findViewById(R.id.starred_layout);

				if(g != null)
				{
					g.setVisibility(View.VISIBLE);
					populateStarredGrid();
				}
			}
		}

		/**
		 * Recipients already in the field are skipped. hasRecipient with true also shows the
		 * field.
		 */
		final void addRecipientSpan(String label, String number, boolean clearAddressOnSuccess)
		{
			// number will have to be normalized

			String normalizedNumber = ChatInfo.normalizeAddress(number);

			if(getActivity() == null)
				return;

			final EditText recipients = getActivity().findViewById(R.id.recipients);
			final AutoCompleteTextView address = getActivity().findViewById(R.id.address);

			if(address != null)
			{
				if(!recipientState.hasRecipient(getActivity(), normalizedNumber, true))
				{
					ChatInfo recipient = ChatLookup.get(getActivity(), normalizedNumber);
					String entry = label;

					// The contact's extra label is shown after the given label but not stored in
					// the span.
					if(!TextUtils.isEmpty(recipient.extraLabel))
						entry += recipient.extraLabel;

					entry += "  ";
					recipients.getText().append(entry);
					final Editable text = recipients.getText();
					int len = text.toString().length();
					// The entry is label, extra label and two spaces. For label "Ann" with no
					// extra label, the entry is "Ann  "; appended to 10 characters, this gives
					// length 15, pos 10, and a span over 10 to 13.
					int pos = len - entry.length();

					if(pos >= 0)
					{
						// the span leaves out the two trailing separator spaces
						RecipientSpan span = new RecipientSpan(normalizedNumber, label);
						text.setSpan(span, pos, pos + entry.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						if(clearAddressOnSuccess)
							address.setText(null);
					}
				}
			}
		}

		/**
		 * Lookup order: a contact match by name or number gives a span with the contact's name;
		 * otherwise text with any letter or digit becomes a span labelled with itself. Text with
		 * neither, such as "+", is rejected. Without force the field is cleared on the next loop
		 * pass and a toast shown, unless a thread is being opened; with force the text stays.
		 */
		public final void commitAddress(boolean force)
		{
			if(getActivity() == null)
				return;

			final AutoCompleteTextView address = getActivity().findViewById(R.id.address);

			if(address == null)
				return;

			if(!TextUtils.isEmpty(address.getText().toString()))
			{
				String s = address.getText().toString().trim();
				// lookupContact queries the contacts provider on the calling thread, here the UI
				// thread.
				final String[] lookup = lookupContact(s);

				if(lookup != null)
				{
					addRecipientSpan(lookup[1], lookup[0], true);
				}
				else
				{
					if(s.length() > 0)
					{
						if(hasAlnumChar(s))
						{
							addRecipientSpan(s, s, true);

							resetComposer();
						}
						else
						{
							if(!force)
							{
								try
								{
									address.post(new Runnable()
									{
										public void run()
										{
											address.setText("");
											address.requestFocus();
										}
									});
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}

								if(!openingThread)
								{
									Toast.makeText(getActivity(), getText(R.string.toast_bad_recipient), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Empty or null input does nothing. Parsing runs on a new thread because each part needs a
		 * contacts query; each result is posted back to the UI thread, so spans appear after this
		 * method returns.
		 */
		final void addRecipientsAsync(final String recipients, final boolean clearAddressOnSuccess)
		{
			if(TextUtils.isEmpty(recipients))
				return;

			Thread th = new Thread(new Runnable()
			{
				public void run()
				{
					parseRecipients(recipients, clearAddressOnSuccess);
				}
			}, "create spans");

			th.start();
		}

		/**
		 * Each part is trimmed. Empty parts, such as those from ",,", produce nothing because
		 * lookupContact returns null and the length check then fails.
		 */
		private void parseRecipients(String recipients, final boolean clearAddressOnSuccess)
		{
			String[] parts = recipients.split(",");
			String[] lookup;

			for(String s : parts)
			{
				s = s.trim();
				lookup = lookupContact(s);

				if(lookup != null)
				{
					final String[] found = lookup;

					runOnUi(new Runnable()
					{
						public void run()
						{
							addContactPair(found, clearAddressOnSuccess);
						}
					});
				}
				else
				{
					if(s.length() > 0)
					{
						if(hasAlnumChar(s))
						{
							final String recipient = s;

							runOnUi(new Runnable()
							{
								public void run()
								{
									addRecipientNumber(recipient, clearAddressOnSuccess);
								}
							});
						}
						else
						{
							// Bad-recipient toasts are suppressed while a thread is being opened,
							// the same as in commitAddress.
							if(!openingThread)
							{
								runOnUi(new Runnable()
								{
									public void run()
									{
										showBadRecipientToast();
									}
								});
							}
						}
					}
				}
			}
		}

		private void addContactPair(String[] lookup, boolean clearAddressOnSuccess)
		{
			addRecipientSpan(lookup[1], lookup[0], clearAddressOnSuccess);
			resetComposer();
		}

		private void addRecipientNumber(String recipient, boolean clearAddressOnSuccess)
		{
			addRecipientSpan(recipient, recipient, clearAddressOnSuccess);
			resetComposer();
		}

		private void showBadRecipientToast()
		{
			Toast.makeText(getActivity().getApplicationContext(), getText(R.string.toast_bad_recipient), Toast.LENGTH_SHORT).show();
		}

		final boolean containsAddress(Context cx, String address)
		{
			Editable recipients_text = ((EditText)getActivity().findViewById(R.id.recipients)).getText();
			RecipientInput.RecipientSpan[] spans = recipients_text.getSpans(0, recipients_text.length(), RecipientInput.RecipientSpan.class);

			if(spans.length == 0)
				return false;

			// The argument is normalized here, while the span numbers were normalized when the
			// spans were made.
			address = ChatInfo.normalizeAddress(address);

			for(RecipientInput.RecipientSpan span : spans)
			{
				if(PhoneNumberUtils.compare(cx, span.normalizedNumber, address))
					return true;
			}

			return false;
		}

		/**
		 * True when any character is a letter or digit in any script, so a name in another
		 * alphabet counts.
		 */
		private static boolean hasAlnumChar(String input)
		{
			for(int i = 0; i < input.length(); i++)
			{
				char current = input.charAt(i);

				if(Character.isLetterOrDigit(current))
					return true;
			}

			return false;
		}

		// returns { number, name } of the first contact whose name or number matches
		private String[] lookupContact(String name)
		{
			// Null or blank input returns null without a query.
			if(name == null)
				return null;

			if(TextUtils.isEmpty(name.trim()))
				return null;

			name = name.trim();
			// Builds "(display_name LIKE ?) or (REPLACE(number,' ', '') LIKE ?)". No wildcards are
			// added, so LIKE compares the whole value ignoring case for ASCII letters, and any %
			// or _ typed by the user act as wildcards.
			String p = "(";
			p += Phone.DISPLAY_NAME;
			p += " LIKE ?)";
			p += " or ";
			p += "(REPLACE(";
			p += Phone.NUMBER;
			p += ",' ', '') LIKE ?)";
			String whereClause = p;
			// The number argument drops spaces so it lines up with the REPLACE on the column. For
			// example, "555 1234" gives the arguments "555 1234" and "5551234".
			String[] args = new String[] { name, name.replace(" ", "") };
			String orderBy = Phone.DISPLAY_NAME + " ASC";

			Cursor cur = null;

			try
			{
				cur = SqliteWrapper.query(getActivity(), getActivity().getContentResolver(),
					Phone.CONTENT_URI, new String[] { Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME },
					whereClause, args, orderBy);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return null;
			}

			String[] match = null;

			try
			{
				if(cur != null)
				{
					// Results are ordered by name and the first row is taken. On an empty cursor
					// moveToFirst fails and getString throws, which the catch turns into no match.
					cur.moveToFirst();

					match = new String[]{ cur.getString(1), cur.getString(2) };
				}
			}
			catch(Exception ex)
			{
				match = null;
			}
			finally
			{
				if(cur != null)
					cur.close();
			}

			// The fallback pair is { input, resolved name }, the same number-then-name order as a
			// contacts match. It is used only when ContactResolver returns a non-empty value that
			// differs from the input.
			if(match == null)
			{
				String resolved = ContactResolver.getInstance().resolve(getActivity(), name);

				if(!resolved.equals(name))
					if(!TextUtils.isEmpty(resolved))
						match = new String[]{ name, resolved };
			}

			return match;
		}

		/**
		 * One recipient inside the recipients field; the span covers the shown label, while the
		 * two separator spaces after it are outside the span.
		 */
		class RecipientSpan extends ClickableSpan
		{
			private String rawNumber;
			String normalizedNumber;
			String label;

			RecipientSpan(String number, String label)
			{
				this.rawNumber = number;
				this.normalizedNumber = ChatInfo.normalizeAddress(number);
				this.label = label;
			}

			@Override
			public void onClick(View widget)
			{
				Editable e = ((EditText)widget).getText();
				AutoCompleteTextView address = getActivity().findViewById(R.id.address);

				showAddressField();
				// Any text still in the address field is committed first, so it is not lost when
				// the label replaces it.
				commitAddress(true);

				address.setText(label);
				address.setSelection(address.getText().length());

				// Set after setText, since the TextWatcher that setText triggers clears
				// selectedSpan.
				selectedSpan = this;

				// remove the span together with its two separator spaces
				int start = e.getSpanStart(this);
				// end + 2 also removes the two spaces addRecipientSpan put after the span. For
				// "Ann  Bob  " with Ann spanning 0 to 3, delete(0, 5) leaves "Bob  ".
				int end = e.getSpanEnd(this);
				e.removeSpan(this);
				e.delete(start, end + 2);
				recipientState.loadFromRecipientField();
			}

			/**
			 * super is not called, so recipients keep the field's text colour instead of the link
			 * colour, and are not underlined.
			 */
			@Override
			public void updateDrawState(TextPaint ds)
			{
				ds.setUnderlineText(false);
			}
		}
	}

	/**
	 * Backs the address field's dropdown. runQueryOnBackgroundThread builds a deduplicated
	 * MatrixCursor for each filter run, bindView fills rows and starts thread-id and photo lookups
	 * cached by normalized number, and each row's checkbox adds or removes the matching recipient
	 * span.
	 */
	final class ContactListAdapter extends CursorAdapter implements Filterable
	{
		/**
		 * threadIdCache maps a number to its thread id, or to "-1" when no thread was found.
		 * photoCache holds rounded photos by number. Both are shared with background threads.
		 */
		int resultCount;
		/**
		 * Rebuilt on each filter run; resultCount mirrors its row count and drives the
		 * thread-lookup limit and the single-result handling in onCheckedChange.
		 */
		private MatrixCursor resultCursor;
		private Hashtable<String, String> threadIdCache;
		private Hashtable<String, Bitmap> photoCache;

		/**
		 * Views of one recycled row plus the number and name bound to it. Background tasks compare
		 * phoneNumber before they write back, so a row reused for another contact is not
		 * overwritten.
		 */
		final class ContactViewHolder
		{
			AutoCompleteTextView addressField;
			TextView phoneView;
			TextView nameView;
			TextView typeView;
			ImageView photoView;
			ImageView conversationButton;
			CheckBox checkBox;

			String phoneNumber;
			String displayName;
			String cachedThreadId;
		}

		public ContactListAdapter(Context context)
		{
			// Starts without a cursor; the filter supplies one.
			super(context, null, true);

			this.threadIdCache = new Hashtable<String, String>();
			this.photoCache = new Hashtable<String, Bitmap>();
		}

		/**
		 * Returns 0 when the base adapter throws.
		 */
		@Override
		public long getItemId(int position)
		{
			long result = 0;

			try
			{
				result = super.getItemId(position);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

			return result;
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor)
		{
			final ContactViewHolder holder = (ContactViewHolder)view.getTag();
			final String phoneNumber;
			final String displayName;
			final String photoUri;
			String customLabel;
			int type;

			// Column indexes follow the projection in runQueryOnBackgroundThread: 1 number, 2
			// name, 3 type, 4 photo URI, 6 custom label. A row that cannot be read is left as it
			// was.
			try
			{
				// get number and clean it of rubbish
				phoneNumber = ChatInfo.normalizeAddress(cursor.getString(1));

				// get name
				displayName = cursor.getString(2);
				type = cursor.getInt(3);
				photoUri = cursor.getString(4);
				customLabel = cursor.getString(6);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return;
			}

			// holder must have latest address - they are recycled
			String query = holder.addressField.getText().toString();

			highlightMatch(holder.nameView, displayName, query);

			highlightMatch(holder.phoneView, ChatInfo.normalizeAddress(phoneNumber), query);

			holder.phoneNumber = phoneNumber;
			holder.displayName = displayName;

			// The box is checked when the number is already a recipient or is the number of the
			// span now being edited.
			if(!recipientInput.containsAddress(getActivity(), phoneNumber) &&
					!(selectedSpan != null && PhoneNumberUtils.compare(context, selectedSpan.normalizedNumber, phoneNumber)))
			{
				holder.checkBox.setChecked(false);
			}
			else
				holder.checkBox.setChecked(true);

			// The caches are keyed by normalized number, so different spellings of the same number
			// share one entry.
			String cachedThreadId = threadIdCache.get(phoneNumber);
			Bitmap cachedPhoto = photoCache.get(phoneNumber);

			// set thread id from cache
			holder.cachedThreadId = cachedThreadId;

			// hide by default
			holder.conversationButton.setVisibility(View.GONE);

			// get type
			if(!TextUtils.isEmpty(customLabel))
				customLabel = " (" + customLabel + ")";
			else
			{
				// A custom label wins, as in " (Boat)". Work and work-mobile show the work string,
				// home the home string, mobile shows nothing, and every other type shows the other
				// string.
				if(type == Phone.TYPE_WORK || type == Phone.TYPE_WORK_MOBILE)
					customLabel = " (" + getActivity().getString(R.string.threads_item_phone_type_work) + ")";
				else if(type == Phone.TYPE_HOME)
					customLabel = " (" + getActivity().getString(R.string.threads_item_phone_type_home) + ")";
				else if(type == Phone.TYPE_MOBILE)
					customLabel = "";
				else
					customLabel = " (" + getActivity().getString(R.string.threads_item_phone_type_other) + ")";
			}

			holder.typeView.setText(customLabel);

			// A thread lookup runs only for an uncached number when the results have fewer than 6
			// rows; with more rows, uncached numbers keep the conversation button hidden.
			if(TextUtils.isEmpty(cachedThreadId) && resultCount < 6)
			{
				// look up the thread in the background, the button is shown once one is found
				AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void[] params)
					{
						String foundThreadID = null;

						try
						{
							foundThreadID = DraftStore.getThreadIdForAddress(context, phoneNumber);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}

						// cannot hide the button here so cache -1
						if(TextUtils.isEmpty(foundThreadID))
						{
							threadIdCache.put(phoneNumber, "-1");
							return null;
						}

						final String threadID = foundThreadID;

						threadIdCache.put(phoneNumber, threadID);

						// Only writes back when the holder still shows this number; the cache is
						// updated either way.
						if(phoneNumber.equals(holder.phoneNumber))
						{
							Runnable runSetType = new Runnable()
							{
								@Override
								public void run()
								{
									showType(holder, threadID);
								}
							};

							if(getActivity() != null)
								runOnUi(runSetType);
						}

						return null;
					}

					private void showType(final ContactViewHolder holder, final String threadID)
					{
						try
						{
							holder.cachedThreadId = threadID;
							holder.conversationButton.setVisibility(View.VISIBLE);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				};

				t.execute();
			}
			else if(!TextUtils.isEmpty(cachedThreadId) && !cachedThreadId.equals("-1"))
			{
				// -1 -> keep button hidden, the lookup found no thread
				holder.conversationButton.setVisibility(View.VISIBLE);
			}

			// PHOTO
			if((cachedPhoto == null) && (!TextUtils.isEmpty(photoUri)))
			{
				// display placeholder
				holder.photoView.setImageBitmap(AvatarLoader.getInstance(context).placeholder);

				// load photo
				Thread th = new Thread(new Runnable()
				{
					public void run()
					{
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

						try
						{
							Uri phoneUri = Uri.parse(photoUri);

							// Runs when there is no cached photo but the contact has a photo URI;
							// the placeholder shows until then. If the bitmap cannot load, an
							// avatar is made from name and number, and the rounded result is
							// cached and shown if the row still shows this number.
							Bitmap photo = BitmapUtils.loadBitmap(context, phoneUri);

							if(photo == null)
								photo = BitmapUtils.createAvatar(context, displayName, phoneNumber, false, false);

							final Bitmap result = (photo != null) ? BitmapUtils.roundBitmap(photo) : null;

							if(result != null)
								photoCache.put(phoneNumber, result);

							if(phoneNumber.equals(holder.phoneNumber))
								runOnUi(new Runnable()
								{
									public void run()
									{
										setPhoto(holder, result);
									}
								});
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}, "NewThreadFragment.ContactListAdapter.bindView");

				th.start();
			}
			else
			{
				// Without a photo URI an uncached contact keeps the placeholder; the generated
				// avatar is only made in the loading path above.
				if(cachedPhoto == null)
				{
					holder.photoView.setImageBitmap(AvatarLoader.getInstance(context).placeholder);
				}
				else
				{
					// use cache
					holder.photoView.setImageBitmap(cachedPhoto);
				}
			}
		}

		/**
		 * Runs on the UI thread; a null result clears the image.
		 */
		private static void setPhoto(final ContactViewHolder holder, final Bitmap result)
		{
			try
			{
				holder.photoView.setImageBitmap(result);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Bolds the first case-insensitive match of the query. With empty text or an empty query
		 * it returns without touching the view, and without a match it shows plain text.
		 */
		private static void highlightMatch(final TextView textView, String stringToSetTo, String query)
		{
			if(TextUtils.isEmpty(stringToSetTo))
				return;

			if(TextUtils.isEmpty(query))
				return;

			// Lowercase forms are compared, so "NA" in "Annabel" is found at 2, and "na" at 2 to 4
			// is bolded.
			final int indexInName = stringToSetTo.toLowerCase().indexOf(query.toLowerCase());
			final int queryLength = query.length();

			// directly whack in the text
			if(((indexInName < 0) || (indexInName + queryLength > stringToSetTo.length())))
			{
				textView.setText(stringToSetTo);
				return;
			}

			// The index was found in the lowercase copy; the length check above keeps the span
			// inside the original string, whose length can differ from its lowercase form.
			Spannable spannable = new SpannableString(stringToSetTo);

			// sets the first occurrence of query to bold
			spannable.setSpan(new StyleSpan(Typeface.BOLD), indexInName, indexInName + queryLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(spannable);
		}

		@Override
		public View newView(final Context context, final Cursor cursor, ViewGroup parent)
		{
			final View view = LayoutInflater.from(context).inflate(R.layout.contact_row, parent, false);
			final ContactViewHolder holder = new ContactViewHolder();

			// Every holder points at the activity's single address field, so bindView always reads
			// the current query.
			holder.addressField = getActivity().findViewById(R.id.address);

			holder.phoneView = view.findViewById(R.id.phone_nr);
			holder.nameView = view.findViewById(R.id.name);
			holder.typeView = view.findViewById(R.id.phone_type);
			holder.photoView = view.findViewById(R.id.picture);
			holder.conversationButton = view.findViewById(R.id.conversation);
			holder.checkBox = view.findViewById(R.id.checked);

			holder.conversationButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onConversationClick(holder, v);
				}
			});

			holder.conversationButton.setColorFilter(PrefNames.getAccentColor(getActivity()));

			holder.checkBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onCheckedChange(holder, context, v);
				}
			});

			// The swipe listener is set on the list each time a row is created; swipes up or down
			// over the dropdown hide the keyboard.
			parent.setOnTouchListener(new SwipeTouchListener((ListView)parent, new SwipeTouchListener.SwipeCallbacks()
			{
				@Override
				public final void onSwipeLeft()
				{
				}

				@Override
				public final void onSwipeRight()
				{
				}

				@Override
				public final void onSwipeUp()
				{
					hideKeyboard();
				}

				@Override
				public final void onSwipeDown()
				{
					hideKeyboard();
				}
			}));

			view.setTag(holder);
			return view;
		}

		/**
		 * Does nothing until a thread id is known, and nothing for "-1", meaning no thread was
		 * found.
		 */
		private void onConversationClick(ContactViewHolder holder, View v)
		{
			// CONVERSATION
			if(!TextUtils.isEmpty(holder.cachedThreadId))
			{
				if(!holder.cachedThreadId.equals("-1"))
					openThread(holder.cachedThreadId);
			}
		}

		private void onCheckedChange(ContactViewHolder holder, Context context, View v)
		{
			// The click has already toggled the box, so this is the new state.
			boolean holderIsChecked = holder.checkBox.isChecked();

			if(!holderIsChecked)
			{
				holder.checkBox.setChecked(false);

				if(!TextUtils.isEmpty(holder.phoneNumber))
				{
					if(recipientInput.containsAddress(context, holder.phoneNumber))
					{
						// remove the matching recipient span
						Editable recipients_text = ((EditText)getActivity().findViewById(R.id.recipients)).getText();
						RecipientInput.RecipientSpan[] spans = recipients_text.getSpans(0, recipients_text.length(), RecipientInput.RecipientSpan.class);

						if(spans.length != 0)
						{
							// Only the first matching span is removed, along with its two
							// separator spaces.
							String normalizedNumber = ChatInfo.normalizeAddress(holder.phoneNumber);

							for(RecipientInput.RecipientSpan span : spans)
							{
								if(PhoneNumberUtils.compare(context, span.normalizedNumber, normalizedNumber))
								{
									Editable text = ((EditText)getActivity().findViewById(R.id.recipients)).getText();
									int start = text.getSpanStart(span);
									int end = text.getSpanEnd(span);
									text.removeSpan(span);
									text.delete(start, end + 2);
									break;
								}
							}
						}

						resetComposer();

						// With only one result shown, the query is cleared after unticking.
						if(resultCount == 1)
							holder.addressField.setText(null);
					}
					else if((selectedSpan != null && resultCount == 1) || (selectedSpan != null &&
						PhoneNumberUtils.compare(selectedSpan.normalizedNumber, holder.phoneNumber)))
					{
						// Unticking a number that is not a recipient but is being edited, or any
						// single result while a span is being edited, clears the address field.
						holder.addressField.setText(null);
					}
				}
			}
			else
			{
				holder.checkBox.setChecked(true);

				if(!TextUtils.isEmpty(holder.phoneNumber))
				{
					if(!recipientInput.containsAddress(context, holder.phoneNumber))
					{
						// The span is added later on the UI thread and brings its own
						// resetComposer; this call reflects only the spans present now.
						recipientInput.addRecipientsAsync(holder.phoneNumber, false);
						resetComposer();
					}
				}
			}
		}

		/**
		 * A null constraint returns every phone row. Otherwise a row matches when its name
		 * contains the text or its number contains the text with spaces, brackets and dashes
		 * removed; for example "(555) 12" gives "%(555) 12%" and "%55512%".
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint)
		{
			StringBuilder buffer = null;
			String[]        args = null;

			if(constraint != null)
			{
				// match the name, or the number without separators
				buffer = new StringBuilder();
				buffer.append("(");
				buffer.append(Phone.DISPLAY_NAME);
				buffer.append(" LIKE ?");
				buffer.append(" or ");

				buffer.append("REPLACE(");
				buffer.append("REPLACE(");
				buffer.append("REPLACE(");
				buffer.append("REPLACE(");
				buffer.append("data1");
				buffer.append(",'-', '')");
				buffer.append(",')', '')");
				buffer.append(",'(', '')");
				buffer.append(",' ', '') LIKE ?)");
				buffer.append(" and mimetype=mimetype");

				args = new String[] {"%" + constraint.toString() + "%", "%" + constraint.toString().replace(" ", "").replace("(", "").replace("-", "").replace(")", "") + "%"};
			}

			String[] projection =
			{
				Phone._ID,                           //0
				Phone.NUMBER,                        //1
				Phone.DISPLAY_NAME,                  //2
				Phone.TYPE,                          //3
				Phone.PHOTO_URI,                     //4
				Phone.PHOTO_THUMBNAIL_URI,           //5
				Phone.LABEL,                         //6
			};

			// Ordered by name, so deduplication keeps the first entry in name order for each
			// number.
			String orderBy = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

			Cursor result = SqliteWrapper.query(getActivity(), getActivity().getContentResolver(),
				Phone.CONTENT_URI, projection,
				(buffer != null) ? buffer.toString() : null, args, orderBy);

			// deduping
			resultCursor = new MatrixCursor(projection);

			// Normalized numbers seen so far; a repeat or an empty number skips the row.
			Set<String> contacts = new HashSet<String>();

			if(result != null)
			{
				try
				{
					// On an empty result the first getString throws and is caught, so an empty
					// cursor is returned.
					result.moveToFirst();

					String normalizedNumber;

					do
					{
						normalizedNumber = ChatInfo.normalizeAddress(result.getString(1));

						// skip numbers already added and empty numbers
						if(contacts.contains(normalizedNumber) || TextUtils.isEmpty(normalizedNumber))
							continue;

						contacts.add(normalizedNumber);

						resultCursor.addRow(new String[] { result.getString(0), result.getString(1), result.getString(2), result.getString(3), result.getString(4), result.getString(5), result.getString(6) });
					}
					while(result.moveToNext());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					result.close();
				}
			}

			// The count is set before returning, so bindView's limit sees the new result set.
			resultCount = resultCursor.getCount();
			return resultCursor;
		}

		@Override
		public CharSequence convertToString(Cursor cursor)
		{
			return null;
		}
	}
}
