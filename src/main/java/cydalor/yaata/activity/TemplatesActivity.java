/*
 * Shows an editable list of reusable message texts that can be added, edited, deleted in bulk,
 * backed up and restored. The activity only themes its window and places a TemplatesFragment as
 * its content. The fragment's templates list is the same list the ArrayAdapter draws, so dialogs
 * change it directly and then call notifyDataSetChanged. The list is written to TemplateStore in
 * onPause and before each backup or restore.
 */
package cydalor.yaata.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lifeapps.android.sms.lifemessages.chats.R;

import java.util.ArrayList;

import cydalor.yaata.ThemeHelper;
import cydalor.yaata.PrefNames;
import cydalor.yaata.Permissions;
import cydalor.yaata.compose.BaseFragment;
import cydalor.yaata.data.TemplateStore;

/**
 * a simple template list to reuse repeated messages
 */
public class TemplatesActivity extends SafeUiActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		ThemeHelper.setWindowFlag(this, true);
		ThemeHelper.setActionBarColor(this, 0xFF273238);

		fragment = new TemplatesFragment();
		// Replaces whatever is in the activity's content view, so the fragment's layout fills the
		// screen.
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
	}

	private TemplatesFragment fragment;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action-bar home button closes the activity.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * fragment containing editable template list and add template menu option
	 */
	public static final class TemplatesFragment extends BaseFragment {

		private ArrayList<String> templates;
		private ArrayAdapter<String> adapter;

		private void loadTemplates() {
			// The adapter below is built on this same list object, so later add, set and remove
			// calls on templates are what the rows show after notifyDataSetChanged.
			templates = TemplateStore.load(getActivity());
			int theme = PrefNames.getThemeMode(getActivity());

			// Full access forces mode 2, which falls to the non-light row layout below; only modes
			// 0 and 3 pick the light one.
			if (Permissions.hasFullAccess(getActivity())) {
				theme = 2;
			}

			int rowLayout = theme == 0 || theme == 3
				? R.layout.template_row_light
				: R.layout.template_row;
			adapter = new ArrayAdapter<>(getActivity(), rowLayout, templates);
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			loadTemplates();
		}

		@Override
		public final void onViewCreated(View view, Bundle savedInstanceState) {
			setHasOptionsMenu(true);
			// The list is looked up through the activity after onCreateView has inflated the
			// fragment layout that contains it.
			final ListView templateList = getActivity().findViewById(R.id.templates_list);
			templateList.setAdapter(adapter);

			templateList.setOnItemClickListener((parent, view1, position, id) -> showEditDialog(parent, view1, position, id));

			templateList.setOnLongClickListener(null);
			// Long-pressing a row starts the multi-choice action mode configured just below,
			// instead of a plain long-click handler.
			templateList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			templateList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
				public final void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
					// The action mode title shows how many rows are checked, e.g. "3" after
					// checking three.
					mode.setTitle(Integer.toString(templateList.getCheckedItemCount()));
				}

				public final boolean onActionItemClicked(final android.view.ActionMode mode, MenuItem item) {
					switch (item.getItemId()) {
						case R.id.cab_delete:
							if (!getActivity().isFinishing()) {
								// Cloned because mode.finish() below ends the action mode, which
								// clears the list's checked positions; the snapshot keeps the
								// selection for the dialog's delete button.
								final SparseBooleanArray checkedItems = templateList.getCheckedItemPositions().clone();
								final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
								alertDialog.setTitle(getText(R.string.dialog_delete_message));
								alertDialog.setMessage(getText(R.string.dialog_templates_will_be_deleted));
								alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.dialog_cancel), (dialog, which) -> noOp(dialog, which));
								alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.dialog_delete), (dialog, which) -> confirmDelete(checkedItems, dialog, which));
								alertDialog.show();
							}
							mode.finish();
							return true;
						case R.id.cab_select_all:
							selectAll();
							return true;
						default:
							return false;
					}
				}

				public final boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate(R.menu.menu_cab_templates, menu);
					actionModeActive = true;

					return true;
				}

				public final void onDestroyActionMode(android.view.ActionMode mode) {
					actionModeActive = false;
				}

				public final boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
					// Returning false tells the framework the menu inflated in onCreateActionMode
					// was not changed.
					return false;
				}

				private void selectAll() {
					// setItemChecked in modal mode also calls onItemCheckedStateChanged, so the
					// title count updates for each row.
					for (int c = 0; c < templateList.getCount(); c++) {
						templateList.setItemChecked(c, true);
					}
					adapter.notifyDataSetChanged();
				}

				private void confirmDelete(SparseBooleanArray checkedItems, DialogInterface dialog, int which) {
					// Indeterminate and not cancelable, so the user waits until dismissProgress
					// closes it.
					ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_deleting), true, false, null);
					// The deletion starts on a separate named thread, which lowers its own
					// priority before handing the list changes to the UI thread.
					new Thread(() -> deleteTemplates(checkedItems, progressDialog), "Templates.delete").start();
				}

				private void deleteTemplates(SparseBooleanArray checkedItems, final ProgressDialog progressDialog) {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					// The adapter's list changes on the UI thread only, so no redraw or save sees it
					// half done.
					runOnUi(() -> {
						if (checkedItems != null) {
							int deleteCount = 0;
							for (int i = 0; i < checkedItems.size(); i++) {
								if (checkedItems.valueAt(i)) {
									// Keys come in ascending order and each removal shifts later
									// rows down by one, so the index is corrected by the count
									// removed so far; e.g. checked rows 1 and 3 remove index 1,
									// then index 3 - 1 = 2, which is the original row 3.
									templates.remove(checkedItems.keyAt(i) - deleteCount);
									deleteCount++;
								}
							}
						}
					});
					// Dismissal and the adapter refresh are handed over as a second task, after
					// the removal task.
					runOnUi(() -> dismissProgress(progressDialog));
				}

				private void dismissProgress(final ProgressDialog progressDialog) {
					// Any exception from dismissing the dialog or refreshing the list is printed
					// and otherwise ignored.
					try {
						progressDialog.dismiss();
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				private void noOp(DialogInterface dialog, int which) {
				}

			});
			templateList.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(PrefNames.getBackgroundColor(getActivity())));
		}

		private boolean actionModeActive;

		private void showEditDialog(AdapterView parent, View view, final int position, long id) {
			// position is the clicked row's index in templates, which is also the index
			// saveTemplate overwrites.
			String template = templates.get(position);
			final EditText editText = new EditText(getActivity());
			editText.setText(template);
			// Puts the cursor after the existing text, so typing appends to it.
			editText.setSelection(template.length());

			AlertDialog.Builder editorDialogBuilder = createEditorDialogBuilder(editText);
			editorDialogBuilder.setPositiveButton(getText(R.string.dialog_ok), (dialog, which) -> saveTemplate(editText, position, dialog, which));

			final AlertDialog alertDialog = editorDialogBuilder.create();
			alertDialog.show();
			// Set after show, so when the editor gains focus the shown dialog's window asks for
			// the soft keyboard to stay visible.
			editText.setOnFocusChangeListener((v, hasFocus) -> showSoftInputOnFocusChange(alertDialog, v, hasFocus));
		}

		private void saveTemplate(EditText editText, int position, DialogInterface dialog, int which) {
			try {
				final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputManager != null) {
					inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
				// Unlike addTemplate, editing has no duplicate check, so an edit can make two rows
				// equal.
				templates.set(position, editText.getText().toString());
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private static void showSoftInputOnFocusChange(Dialog alertDialog, View v, boolean hasFocus) {
			if (hasFocus) {
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Same mode rule as loadTemplates; the variable is reused to hold the chosen layout
			// id.
			int themeId = PrefNames.getThemeMode(getActivity());
			if (Permissions.hasFullAccess(getActivity())) {
				themeId = 2;
			}
			themeId = themeId == 0 || themeId == 3
				? R.layout.fragment_templates_light
				: R.layout.fragment_templates;
			return inflater.inflate(themeId, container, false);
		}

		@Override
		public final void onResume() {
			super.onResume();
		}

		@Override
		public final void onPause() {
			super.onPause();

			// The list is persisted here, so dialog edits made since the last pause are written
			// when the screen leaves the foreground.
			TemplateStore.save(getActivity(), templates);
		}

		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_add:
					if (!getActivity().isFinishing()) {
						final EditText editText = new EditText(getActivity());
						AlertDialog.Builder editorDialogBuilder = createEditorDialogBuilder(editText);
						editorDialogBuilder.setPositiveButton(getText(R.string.dialog_ok), (dialog, which) -> addTemplate(editText, dialog, which));

						final AlertDialog alertDialog = editorDialogBuilder.create();
						alertDialog.show();
						editText.setOnFocusChangeListener((v, hasFocus) -> showSoftInputOnFocus(alertDialog, v, hasFocus));
					}
					break;
				case R.id.action_backup:
					// Saved first so the backup copies the current in-memory list, not an older
					// stored one.
					TemplateStore.save(getActivity(), templates);
					if (PrefNames.backupTemplates(getActivity(), "templates.prefs", "templates")) {
						Toast.makeText(getActivity(), getActivity().getString(R.string.toast_done), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getActivity().getString(R.string.toast_generic_error), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.action_restore:
					// Saved first, so a failed restore reloads the list as it stands.
					TemplateStore.save(getActivity(), templates);
					boolean success = PrefNames.restoreTemplates(getActivity(), "templates.prefs", "templates");
					templates = TemplateStore.load(getActivity());
					// loadTemplates replaces both templates and adapter, so the list view must be
					// handed the new adapter or it would keep showing the old list.
					loadTemplates();
					final ListView templateList = getActivity().findViewById(R.id.templates_list);
					templateList.setAdapter(adapter);
					if (success) {
						Toast.makeText(getActivity(), getActivity().getString(R.string.toast_done), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getActivity().getString(R.string.toast_generic_error), Toast.LENGTH_SHORT).show();
					}
					break;
			}
			// Every case falls through to the superclass, whose result is what the menu call
			// returns.
			return super.onOptionsItemSelected(item);
		}

		private void addTemplate(EditText editText, DialogInterface dialog, int which) {
			try {
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// A failure here, a null input manager included, is printed and the add still goes
				// on.
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Text equal to an existing entry is dropped without notice; any other text, empty
			// included, is appended at the end.
			if (!templates.contains(editText.getText().toString())) {
				templates.add(editText.getText().toString());
				adapter.notifyDataSetChanged();
			}
		}

		private static void showSoftInputOnFocus(Dialog alertDialog, View v, boolean hasFocus) {
			if (hasFocus) {
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}

		@Override
		public final void onCreateOptionsMenu(@SuppressWarnings("NullableProblems") Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.menu_templates, menu);
		}

		private AlertDialog.Builder createEditorDialogBuilder(final EditText editText) {
			AlertDialog.Builder editorDialogBuilder = new AlertDialog.Builder(getActivity());
			// Allows multi-line text and capitalises the first letter of each sentence.
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

			editText.setMaxLines(6);
			editText.setMinLines(1);
			editText.setLines(1);

			editorDialogBuilder.setTitle(getString(R.string.dialog_template));
			editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The same builder serves both adding and editing; callers add their own positive
			// button, while cancel here only hides the keyboard.
			editorDialogBuilder.setView(editText);

			editorDialogBuilder.setNegativeButton(getText(R.string.dialog_cancel), (dialog, which) -> hideKeyboardOnCancel(editText, dialog, which));
			return editorDialogBuilder;
		}

		private void hideKeyboardOnCancel(EditText editText, DialogInterface dialog, int which) {
			try {
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
