/*
 * Drives a message search screen: an autocomplete field in the action bar queries the MMS/SMS
 * search provider and lists matching messages, and picking one opens that conversation scrolled to
 * the message. onViewCreated wires the views and starts a background query, then installs
 * ContactListAdapter on the UI thread; from then on the adapter's filter re-queries the provider
 * with the typed text. Each row binds its date and body at once. If the contact or the message
 * direction is not cached yet, a new thread loads them and applies them through runOnUi, after
 * checking that the row still shows the same thread. Every exit path finishes the activity.
 */
package cydalor.yaata.compose;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Telephony;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.mms.util.SqliteWrapper;
import com.lifeapps.android.sms.lifemessages.chats.R;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;

import cydalor.yaata.activity.ThreadActivity;
import cydalor.yaata.activity.ThreadListActivity;
import cydalor.yaata.data.AvatarLoader;
import cydalor.yaata.chat.ContactResolver;
import cydalor.yaata.chat.Conversation;
import cydalor.yaata.chat.ConversationLoader;
import cydalor.yaata.DraftStore;
import cydalor.yaata.util.ForegroundState;
import cydalor.yaata.PrefNames;
import cydalor.yaata.ThemeHelper;

public final class SearchFragment extends BaseFragment {
  /**
   * Walks the conversation's messages oldest first and returns the zero-based row index of the
   * message whose id equals scrollToID; a match on the third row gives 2. A null or empty cursor
   * gives -1, and with no match the index of the last row is returned. An exception during the
   * walk is swallowed and the index reached so far is returned.
   */
  private static int findPosition(Context context, int scrollToID, String thread_id) {
  String[] cols = DraftStore.getProjection(context, thread_id);
  int count = -1;
  // Ascending date order makes the index match the message's place in the thread, counted from
  // oldest to newest.
  Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), 
      Uri.parse("content://mms-sms/conversations/" + thread_id),  
      cols, null, null, "normalized_date ASC");
  if (cursor != null) {
    try {
      if (cursor.moveToFirst()) {
      do {
        count++;
        final int messageId = DraftStore.getMessageId(cursor);
        if (scrollToID == messageId) break;
      } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      
    } finally {
      // Closed in finally so the cursor is released after an early break or an exception as well.
      cursor.close();
    }
  }
  return count;
  }
  
  public static SearchFragment newInstance() {
    return new SearchFragment();
  }

  private SimpleDateFormat dateFormat;

  
  private String searchText;
  
    
  @Override
  public final void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // The fragment instance is retained across configuration changes, so dateFormat and searchText
    // keep their values while the activity is recreated.
    setRetainInstance(true);
  }


  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_search, container, false);
  }
  

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    
    // The search field and clear button below are looked up through the activity, not through this
    // fragment's own view.
    final View act = getActivity().getLayoutInflater().inflate(R.layout.actionbar_search, null);
    ((AppCompatActivity)getActivity()).getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(true);
    ((AppCompatActivity)getActivity()).getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(false);
    ((AppCompatActivity)getActivity()).getDelegate().getSupportActionBar().setCustomView(act);
    
    // The pattern comes from preferences and is reused by every row bind in ContactListAdapter.
    dateFormat = new SimpleDateFormat(PrefNames.getDateFormat(getActivity()), Locale.getDefault());
    final AutoCompleteTextView searchField = getActivity().findViewById(R.id.search);
    // Run the search query on a background thread, then set the adapter on the ui thread
    new Thread(() -> loadContacts(searchField)).start();
  
    //Control of changes of searchField 
    final ImageButton clearButton = getActivity().findViewById(R.id.clear);
    // AutoCompleteTextView treats thresholds below 1 as 1, so filtering starts from the first
    // typed character.
    searchField.setThreshold(0);
    searchField.addTextChangedListener(new TextWatcher() {
    @Override
    public void afterTextChanged(Editable arg) {
      // The watcher can still fire after the fragment is detached, and then does nothing;
      // otherwise the clear button is shown only while the field has text.
      if (getActivity() == null) return;
            if (searchField.getText().toString().length() == 0) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });
    
    // Moves the dropdown 400 pixels to the left of its anchor.
    searchField.setDropDownHorizontalOffset(-400);
    // Drop anchored to actionbar    
    searchField.setDropDownAnchor(R.id.actionbar_layout);
    // The search action closes the keyboard, and picking a suggestion opens its thread. The clear
    // button empties the field, and tapping the surrounding layout leaves the screen.
    searchField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    searchField.setOnItemClickListener((parent, view1, pos, id) -> onSuggestionClick(parent, view1, pos, id));
    clearButton.setOnClickListener(arg -> clearSearch(searchField, arg));
    RelativeLayout close = getActivity().findViewById(R.id.search_layout);
    close.setOnClickListener(arg -> closeSearch(arg));

    // The field text, the hint and the clear icon all take their colors from the theme color
    // preference.
    final int itemColor = PrefNames.getActionBarTextColor(getActivity(), Color.parseColor(PrefNames.getThemeColor(getActivity())));
    final int hintColor = ThemeHelper.getHintColor(Color.parseColor(PrefNames.getThemeColor(getActivity())), itemColor);
    searchField.setTextColor(itemColor);
    searchField.setHintTextColor(hintColor);
    clearButton.setColorFilter(itemColor);
    
    // Focus together with SOFT_INPUT_STATE_ALWAYS_VISIBLE brings up the keyboard as soon as the
    // screen appears.
    searchField.requestFocus();
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    
  }
 
  // Run the empty search query and call showContacts on the ui thread
  private void loadContacts(AutoCompleteTextView searchField) {
    // An empty pattern builds the adapter's first cursor before any text is typed.
    Uri.Builder builder = Telephony.MmsSms.SEARCH_URI.buildUpon();
    final Uri url = builder.appendQueryParameter("pattern", "").build();

    Cursor cursor = null;
    try {
    cursor = SqliteWrapper.query(getActivity(),
        getActivity().getContentResolver(),
          url, null, null, null, null);                                    
    } catch (Exception e) {
      // On failure the activity is finished and cursor stays null, so a null cursor still reaches
      // showContacts.
      e.printStackTrace();
      // close the activity when the query fails
      getActivity().finish();
    }
    final Cursor result = cursor;
    // runOnUi skips the adapter setup when the fragment has already been detached.
    runOnUi(() -> showContacts(result, searchField));
  }
  
  // Init searchField on ui thread
  private void showContacts(Cursor cursor, AutoCompleteTextView searchField) {
    // From here the adapter's filter swaps in new cursors from runQueryOnBackgroundThread as the
    // text changes.
    searchField.setAdapter(new ContactListAdapter(getActivity(), cursor));

  }
  
  // Close keyboard on the search action
  private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // search button of the keyboard
      if (actionId == EditorInfo.IME_ACTION_SEARCH) { 
        hideKeyboard();
        // Returning true consumes the search action; other actions fall through to the default
        // handling.
        return true;
      }
    return false;
  }
  
  private void onSuggestionClick(AdapterView<?> parent, View view, int position, long id) {
    Cursor cursor = null;
    int scrollPosition = -1;
    try {
      // The clicked item is the cursor positioned on the chosen search result, and it supplies
      // both the message id and the thread id.
      cursor = (Cursor) parent.getItemAtPosition(position);
      // The row index within the thread; it stays -1 if the lookup throws.
      scrollPosition = findPosition(getActivity(), DraftStore.getMessageId(cursor), 
          Integer.toString(DraftStore.getThreadId(cursor)));
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    if (position >= 0) {
      final Intent intent = new Intent(getActivity(), ThreadActivity.class);
      intent.putExtra("POPUP_WINDOW", false);
      intent.putExtra("THREAD_ID", Integer.toString(DraftStore.getThreadId(cursor)));
      intent.putExtra("SCROLL_TO_ID", scrollPosition);
      // The typed text captured earlier by convertToString travels with the intent.
      intent.putExtra("SMS_BODY", searchText);
      intent.putExtra("WINDOWED", false);      
      getActivity().startActivityForResult(intent, 1002);
    }
    // The search activity is finished whether or not a thread was opened.
    getActivity().finish();
  }
  
  // Clear search string
  private static void clearSearch(AutoCompleteTextView searchField, View arg) {
    // Emptying the text also hides the clear button through the watcher set up in onViewCreated.
    searchField.setText(null);
  }
  
  // Close keyboard and finish the activity
  private void closeSearch(View arg) {
    hideKeyboard();
    getActivity().finish();
  }

  // Home (up) button
  @Override
  public final boolean onOptionsItemSelected(MenuItem item){
      // Up returns to the thread list and finishes this screen; the call still falls through to
      // the superclass.
      if (item.getItemId() == android.R.id.home) {
          hideKeyboard();
          Intent intent = new Intent(getActivity(), ThreadListActivity.class);
          getActivity().startActivity(intent);
          getActivity().finish();
      }
      return super.onOptionsItemSelected(item);
  }
  
  @Override
  public final void onResume() {
    super.onResume();
    // ForegroundState holds "APP" while this screen is resumed and is emptied again in onPause.
    ForegroundState.setState("APP");
  }

  @Override
  public final void onPause(){
    super.onPause();
    ForegroundState.setState("");
  }
  
  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    // The adapter's provider cursor is closed with the screen; a new view makes a new adapter.
    final CursorAdapter adapter = (CursorAdapter) ((AutoCompleteTextView) getActivity().findViewById(R.id.search)).getAdapter();
    if (adapter != null) adapter.changeCursor(null);
  }

  // Hide keyboard
  public final void hideKeyboard() {
    // Any failure, such as a detached fragment with no activity, is caught and only logged.
    try {
      EditText edit = getActivity().findViewById(R.id.search);
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);    
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
/**
 * An inner class, so it can reach the fragment's activity, dateFormat, searchText and
 * hideKeyboard.
 */
final class ContactListAdapter extends CursorAdapter implements Filterable {
    
  /**
   * A per-row view cache stored as the view's tag. threadId records which thread the row was last
   * bound to, so late async results can be checked against it.
   */
  final class ViewHolder {
    AutoCompleteTextView searchField;
    TextView dateView;
    TextView nameView;
    TextView bodyView;
    ImageView pictureView;
    String threadId;
  } 

  /**
   * Caches, per message id, whether the message is incoming. Loader threads fill it, and
   * Hashtable's synchronized methods let them write while bindView reads.
   */
  private Hashtable<String, Boolean> directions = new Hashtable<String, Boolean>();

  public ContactListAdapter(Context context, Cursor cursor) {
    // The true flag asks CursorAdapter to requery when the underlying data changes.
    super(context, cursor, true);
  }
  
  @Override
  public final View newView(Context context, Cursor cursor, ViewGroup parent) {
    final View view = LayoutInflater.from(context).inflate(R.layout.search_result_row, parent, false);
    final ViewHolder holder = new ViewHolder();
    // The search field lives in the activity. If the fragment is detached it stays null, and
    // bindView then leaves the row unbound.
    if (getActivity() != null) holder.searchField = getActivity().findViewById(R.id.search);
    holder.dateView = view.findViewById(R.id.date);
    holder.nameView = view.findViewById(R.id.name);
    holder.bodyView = view.findViewById(R.id.sms_body);
    holder.pictureView = view.findViewById(R.id.picture);
    // Set on the list for every new row, each time replacing the previous listener with one that
    // behaves the same.
    parent.setOnTouchListener((v, event) -> onListTouch(v, event));
    view.setTag(holder);
    return view;
  }
  
  // Hide the keyboard when the list is touched
  private boolean onListTouch(View v, MotionEvent event) {
      // Returns false in every case, so the touch still reaches the list for scrolling and clicks.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
          hideKeyboard();
          return false;
      }
      return false;
  }

  @Override
  public final void bindView(View view, Context context, Cursor cursor) {
    ViewHolder holder = (ViewHolder)view.getTag();
    if (holder != null && holder.searchField != null) {
    String searchString = holder.searchField.getText().toString();
    // The message body is the text that gets highlighted.
    final String body = DraftStore.getBody(context, cursor);
    final String id = Integer.toString(DraftStore.getMessageId(cursor));
    // Stored in the holder before any async work, so applyContact can tell whether the row was
    // rebound in the meantime.
    final String threadId = holder.threadId = Integer.toString(DraftStore.getThreadId(cursor));
    final ContactResolver cachedContact = ContactResolver.getInstance();
    final Conversation contact = cachedContact.get(holder.threadId);
    
    holder.dateView.setText(DraftStore.formatDate(DraftStore.getDate(cursor), dateFormat));
    
    // Load asynch if either contact or direction is not available
    if (contact == null || directions.get(id) == null) {
      holder.pictureView.setImageBitmap(AvatarLoader.getInstance(context).placeholder);
      holder.nameView.setText(null);
      highlightMatch(holder.bodyView, body, searchString, false);
      new Thread(() -> loadContactAsync(context, holder, threadId,
          body, id, searchString), "SearchFragment.ContactListAdapter.bindView").start();
    } else {
      holder.pictureView.setImageBitmap(contact.avatar);
      holder.nameView.setText(contact.getDisplayName());
      highlightMatch(holder.bodyView, body, searchString, directions.get(id));
    }
    }
  }
  
  // Load contact and direction async and apply on ui thread
  private void loadContactAsync(Context context, ViewHolder holder, 
      String threadId, String body, String id, String searchString) {
    // The lowered priority keeps these per-row loads from competing with the UI thread.
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    try {
      final Conversation contact = ConversationLoader.getConversation(context, threadId);
      final boolean isIncoming = DraftStore.isIncoming(getActivity(), threadId, body);
      // Cached before posting, so the next bind of this message takes the direct path once the
      // contact is cached too.
      directions.put(id, isIncoming);
      runOnUi(() -> applyContact(contact, threadId, holder, 
          context, body, searchString, isIncoming));
    } catch (Exception e) {
      e.printStackTrace();
    }    
  }

  // Apply loaded contact to ViewHolder
  private void applyContact(final Conversation contact, String threadId, ViewHolder holder, 
      Context context, String body, String searchString, boolean isIncoming) {
    try {
      // Check if holder still shows the same thread
      if (contact != null && threadId.equals(holder.threadId)) {
        holder.pictureView.setImageBitmap(contact.avatar);
        holder.nameView.setText(contact.getDisplayName());
        highlightMatch(holder.bodyView, body, searchString, isIncoming);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  // Highlight search match
  private static void highlightMatch(TextView textView, String message, String searchstring, boolean isIncoming) {
    // An empty body empties the view, so a recycled row drops the text it showed. Empty search text
    // returns without touching the view.
    if (TextUtils.isEmpty(message)) {
      textView.setText(message);
      return;
    }
    if (TextUtils.isEmpty(searchstring)) return;
    // Incoming messages get a leading arrow, which shifts the match one character to the right.
    if (isIncoming) message = "\u2190" + message;
    // A case-insensitive search for the first occurrence: body "Hello World" with "wor" gives pos
    // 6 and bold over 6 to 9, or 7 to 10 when the message is incoming.
    int pos = message.toLowerCase().indexOf(searchstring.toLowerCase());
    int len = searchstring.length();
    
    if (pos >= 0) {
      SpannableString spannableMessage = new SpannableString(message);
      spannableMessage.setSpan(new StyleSpan(Typeface.BOLD), pos, pos+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      textView.setText(spannableMessage);
    } else {
      textView.setText(message);
    }
  }


  @Override
  public final CharSequence convertToString(Cursor cursor) {
  // Records the typed text in searchText for onSuggestionClick to pass on as SMS_BODY, and returns
  // null in every case.
  if (getActivity() == null) return null;
  AutoCompleteTextView view = getActivity().findViewById(R.id.search);
  searchText = view.getText().toString();
  return null;
  }

  @Override
  public final Cursor runQueryOnBackgroundThread(CharSequence constraint) {
  // A FilterQueryProvider, if one is set, takes precedence over the built-in search query.
  if(getFilterQueryProvider() != null) { return getFilterQueryProvider().runQuery(constraint); }
  Uri uri = Telephony.MmsSms.SEARCH_URI;
  Uri.Builder builder = uri.buildUpon();
  // The typed text goes to the provider unchanged as the pattern parameter, and the returned
  // cursor becomes the adapter's new data.
  builder.appendQueryParameter("pattern", constraint.toString());
  final Uri url = builder.build();
  Cursor cursor = SqliteWrapper.query(getActivity(),
      getActivity().getContentResolver(),
      url, null, null, null, null);                  
  return cursor;
  }
  }
}
