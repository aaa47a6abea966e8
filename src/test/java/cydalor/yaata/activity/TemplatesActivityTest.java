/*
 * Robolectric tests for the templates screen: the list is seeded through TemplateStore, changed
 * from the options menu, by item clicks and through the multi-choice action mode, and each change
 * is confirmed in the newest AlertDialog with answer(). List contents are compared as joined
 * strings built by rows(). The first test follows one sequence of add, edit, backup, delete,
 * restore and destroy, checking both the list and what TemplateStore holds after the screen
 * closes. The others check restore without a backup and that runIfActive work queued from a thread
 * is dropped once the activity is destroyed.
 */
package cydalor.yaata.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.lifeapps.android.sms.lifemessages.chats.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import cydalor.yaata.data.TemplateStore;

@RunWith(RobolectricTestRunner.class)
public class TemplatesActivityTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Puts text into the newest dialog, whose view is expected to be an EditText, when text is not
	 * null; null just confirms a dialog that takes no input, such as the delete confirmation.
	 * After OK is clicked the main looper is idled, so work the click posted has reached the list
	 * before the caller asserts.
	 */
	private static void answer(final String text)
	{
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
		{
			final EditText editText = (EditText) shadowOf(dialog).getView();
			editText.setText(text);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each item's toString followed by '|', so two items "A" and "B" give "A|B|" and an empty list
	 * gives "".
	 */
	private static String rows(final ListView list)
	{
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
		{
			text.append(list.getItemAtPosition(i)).append('|');
		}
		return text.toString();
	}

	@Test
	public void addEditDeleteBackupRestoreAndSave() throws Exception
	{
		TemplateStore.save(app, new ArrayList<>(Arrays.asList("On my way", "Call you later")));
		final ActivityController<TemplatesActivity> controller = Robolectric.buildActivity(TemplatesActivity.class).setup();
		final TemplatesActivity activity = controller.get();
		final ListView list = activity.findViewById(R.id.templates_list);
		assertEquals("On my way|Call you later|", rows(list));

		shadowOf(activity).clickMenuItem(R.id.action_add);
		answer("Busy");
		shadowOf(activity).clickMenuItem(R.id.action_add);
		// Adding "Busy" a second time leaves a single "Busy", so duplicates are expected to be
		// dropped.
		answer("Busy");
		assertEquals("On my way|Call you later|Busy|", rows(list));

		// Clicking row 0 opens an edit dialog, and the new text replaces the row in place at
		// position 0.
		list.performItemClick(null, 0, 0);
		answer("Almost there");
		assertEquals("Almost there|Call you later|Busy|", rows(list));

		// The backup holds the three rows shown now, which restore brings back after the deletion
		// below.
		shadowOf(activity).clickMenuItem(R.id.action_backup);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());

		list.setItemChecked(0, true);
		// Checking an item starts the multi-choice action mode; the mode and its callback are
		// private AbsListView fields read by reflection so its menu items can be invoked directly.
		final ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		final AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.cab_select_all));
		assertEquals(3, list.getCheckedItemCount());
		// After select all, unchecking row 1 leaves rows 0 and 2, so only "Call you later" should
		// survive the delete.
		list.setItemChecked(1, false);
		callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.cab_delete));
		answer(null);
		// The delete completes off the main thread: poll up to 100 times, 20 ms apart (about 2 s),
		// idling the looper until the count leaves 3.
		for (int i = 0; i < 100 && list.getCount() == 3; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Call you later|", rows(list));

		shadowOf(activity).clickMenuItem(R.id.action_restore);
		assertEquals("Almost there|Call you later|Busy|", rows((ListView) activity.findViewById(R.id.templates_list)));

		// Destroying the activity must save the current list, which TemplateStore.load and a
		// reopened screen both return.
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("Almost there", "Call you later", "Busy"), TemplateStore.load(app));
		final TemplatesActivity reopened = Robolectric.buildActivity(TemplatesActivity.class).setup().get();
		assertEquals("Almost there|Call you later|Busy|", rows((ListView) reopened.findViewById(R.id.templates_list)));
	}

	@Test
	public void workPostedFromAThreadIsDroppedOnceTheScreenIsDestroyed() throws Exception
	{
		final ActivityController<TemplatesActivity> controller = Robolectric.buildActivity(TemplatesActivity.class).setup();
		final boolean[] ran = {false};
		// The worker is joined before destroy, so runIfActive has been called while the activity
		// was still alive; idling after destroy must still not run the task.
		final Thread worker = new Thread(() -> controller.get().runIfActive(() -> ran[0] = true));
		worker.start();
		worker.join();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ran[0]);
	}

	@Test
	public void restoreWithoutBackupFailsAndKeepsTheList()
	{
		final TemplatesActivity activity = Robolectric.buildActivity(TemplatesActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_add);
		answer("Busy");
		shadowOf(activity).clickMenuItem(R.id.action_restore);
		// With no backup present, restore shows an error toast and leaves the one added row.
		assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
		assertEquals("Busy|", rows((ListView) activity.findViewById(R.id.templates_list)));
	}
}
