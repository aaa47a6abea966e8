/*
 * Robolectric tests drive the launcher list and the three settings screens through real activity
 * lifecycles, then read back both the preference widgets and the stored SharedPreferences. Each
 * test builds an activity with buildActivity(...).setup() and reaches its PreferenceFragment
 * through fragment(). Permissions are granted on the shadow application before an activity is
 * built, because switches whose permissions are missing are expected to come up off and to store
 * false. Leaving a screen with back returns RESULT_OK with a "restartdrawer" boolean, and the
 * launcher test feeds such results back by hand to see whether the drawer list gets a new adapter.
 */
package cydalor.yaata.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.provider.ContactsContract;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import host.ContactsProvider;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
	/**
	 * Preferences written and permissions granted on this application are what the screens under
	 * test read during setup.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the fragment held in the activity's content view, cast to PreferenceFragment; a null
	 * lookup stays null, and a fragment of another type throws ClassCastException.
	 */
	private static PreferenceFragment fragment(final Activity activity)
	{
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void launcherOpensScreensAndRebuildsAfterAChange()
	{
		final ThreadListActivity launcher = Robolectric.buildActivity(ThreadListActivity.class).setup().get();
		// The first child of the launcher's content view is taken to be the entry list; positions
		// 0, 1 and 2 are expected to open the templates, autoforward and autoresponder screens.
		final ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		final ShadowActivity shadow = shadowOf(launcher);
		// getNextStartedActivity removes the intent it returns, so each assertion after a click
		// sees only the activity that click started.
		list.performItemClick(null, 0, 0);
		assertEquals(TemplatesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		assertEquals(AutoforwardActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 2, 2);
		final Intent responder = shadow.getNextStartedActivity();
		assertEquals(AutoresponderActivity.class.getName(), responder.getComponent().getClassName());

		// Compared by identity: a result with restartdrawer false must keep this adapter, and one
		// with true must replace it.
		final Object before = list.getAdapter();
		shadow.receiveResult(responder, Activity.RESULT_OK, new Intent().putExtra("restartdrawer", false));
		assertTrue(before == list.getAdapter());
		shadow.receiveResult(responder, Activity.RESULT_OK, new Intent().putExtra("restartdrawer", true));
		assertFalse(before == list.getAdapter());
	}

	@Test
	public void autoforwardGlobalSwitchNeedsSmsPermissionsAndBackReportsChange()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Stored before the activity is built, since the screen reads them during setup.
		prefs.edit().putBoolean("pref_key_autoforward_enabled", true).putString("pref_key_autoforward_number", "+15550100").commit();
		final ActivityController<AutoforwardActivity> controller = Robolectric.buildActivity(AutoforwardActivity.class).setup();
		final PreferenceFragment screen = fragment(controller.get());
		final TwoStatePreference enabled = (TwoStatePreference) screen.findPreference("pref_key_autoforward_enabled");
		assertFalse(enabled.isChecked());
		// The default passed is true, so this only passes if false was actually written; setup
		// stores the turned-off state and does not just untick the widget.
		assertFalse(prefs.getBoolean("pref_key_autoforward_enabled", true));
		// The number's summary shows the stored string as is.
		assertEquals("+15550100", screen.findPreference("pref_key_autoforward_number").getSummary());

		controller.get().onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		// The default of true makes the assertion fail if the extra is missing, so the result must
		// carry an explicit false when the switch did not change.
		assertFalse(shadowOf(controller.get()).getResultIntent().getBooleanExtra("restartdrawer", true));

		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
		// A new activity is built after the grant so that its setup sees the three SMS permissions
		// and keeps the switch as set.
		final AutoforwardActivity second = Robolectric.buildActivity(AutoforwardActivity.class).setup().get();
		final TwoStatePreference switch2 = (TwoStatePreference) fragment(second).findPreference("pref_key_autoforward_enabled");
		switch2.setChecked(true);
		assertTrue(prefs.getBoolean("pref_key_autoforward_enabled", false));
		second.onBackPressed();
		// With the switch now turned on, back reports restartdrawer true; the default of false
		// again makes a missing extra fail.
		assertTrue(shadowOf(second).getResultIntent().getBooleanExtra("restartdrawer", false));
	}

	@Test
	public void turningAutoforwardOnWithoutPermissionsTurnsItBackOff()
	{
		final AutoforwardActivity activity = Robolectric.buildActivity(AutoforwardActivity.class).setup().get();
		final TwoStatePreference enabled = (TwoStatePreference) fragment(activity).findPreference("pref_key_autoforward_enabled");
		// With no permissions granted, turning the switch on is undone at once, and both the
		// widget and the stored value read false.
		enabled.setChecked(true);
		assertFalse(enabled.isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_autoforward_enabled", true));
	}

	@Test
	public void autoforwardForAPhoneUsesItsOwnFileAndNamesItInTheSubtitle()
	{
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
		// The "phone" extra selects a per-number file: "+1 555-0199" is reduced to "+15550199"
		// both in the subtitle and in the file name "phone_+15550199".
		final Intent intent = new Intent(app, AutoforwardActivity.class).putExtra("phone", "+1 555-0199");
		final AutoforwardActivity activity = Robolectric.buildActivity(AutoforwardActivity.class, intent).setup().get();
		assertEquals("Settings for +15550199", activity.getActionBar().getSubtitle());
		final TwoStatePreference enabled = (TwoStatePreference) fragment(activity).findPreference("pref_key_autoforward_enabled");
		enabled.setChecked(true);
		assertTrue(app.getSharedPreferences("phone_+15550199", Context.MODE_PRIVATE).getBoolean("pref_key_autoforward_enabled", false));
		// The per-phone change must not leave even a key in the default preferences.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("pref_key_autoforward_enabled"));
	}

	@Test
	public void autoresponderSummariesShowStoredValues()
	{
		// The autoresponder also needs READ_CONTACTS on top of the three SMS permissions to keep
		// its switch on.
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
				Manifest.permission.READ_CONTACTS);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("pref_key_autoresponder_enabled", true)
				.putString("pref_key_autoresponder_message", "Driving")
				.putString("pref_autoresponder_respond_time_window", "15")
				.putStringSet("pref_key_autoresponder_days", new HashSet<>(Arrays.asList("1", "3", "7")))
				.commit();
		final AutoresponderActivity activity = Robolectric.buildActivity(AutoresponderActivity.class).setup().get();
		final PreferenceFragment screen = fragment(activity);
		assertTrue(((TwoStatePreference) screen.findPreference("pref_key_autoresponder_enabled")).isChecked());
		assertEquals("Driving", screen.findPreference("pref_key_autoresponder_message").getSummary());
		// The stored window "15" is placed into the summary text: "Answer each sender once in 15
		// min".
		assertEquals("Answer each sender once in 15 min", screen.findPreference("pref_autoresponder_respond_time_window").getSummary());
		// entry order, each label cut at " ("
		assertEquals("Tuesday, Saturday, Sunday", screen.findPreference("pref_key_autoresponder_days").getSummary());

		((MultiSelectListPreference) screen.findPreference("pref_key_autoresponder_days")).setValues(new HashSet<>());
		// Clearing every day updates the summary straight away to "None".
		assertEquals("None", screen.findPreference("pref_key_autoresponder_days").getSummary());
		((EditTextPreference) screen.findPreference("pref_key_autoresponder_message")).setText("Busy");
		// Setting new text refreshes the summary at once, without the activity being rebuilt.
		assertEquals("Busy", screen.findPreference("pref_key_autoresponder_message").getSummary());
	}

	@Test
	public void autoresponderNeedsContactsPermissionToo()
	{
		// Only the SMS permissions are granted here; missing READ_CONTACTS alone must force the
		// stored true back to false.
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_autoresponder_enabled", true).commit();
		final AutoresponderActivity activity = Robolectric.buildActivity(AutoresponderActivity.class).setup().get();
		assertFalse(((TwoStatePreference) fragment(activity).findPreference("pref_key_autoresponder_enabled")).isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_autoresponder_enabled", true));
	}

	@Test
	public void individualAutoresponderShowsRingtoneFallback()
	{
		// A fresh contacts provider holds one contact, "Ann", whose phone row is linked to it
		// through the id taken from the last segment of the inserted contact's URI.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		final ContentValues ann = new ContentValues();
		ann.put("display_name", "Ann");
		final ContentValues phone = new ContentValues();
		phone.put("raw_contact_id", app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, ann).getLastPathSegment());
		phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "555-0123");
		app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
		// The extra "5550123" has to match the stored "555-0123" for the subtitle to show "Ann".
		final Intent intent = new Intent(app, AutoresponderActivity.class).putExtra("phone", "5550123");
		final AutoresponderActivity activity = Robolectric.buildActivity(AutoresponderActivity.class, intent).setup().get();
		assertEquals("Settings for Ann", activity.getActionBar().getSubtitle());
		// The ringtone is written to that phone's own file before a second activity is built, so
		// the new screen reads it; the test expects an empty stored value to show as "Silent".
		app.getSharedPreferences("phone_5550123", Context.MODE_PRIVATE).edit().putString("pref_key_ringtone", "").commit();
		final AutoresponderActivity again = Robolectric.buildActivity(AutoresponderActivity.class, intent).setup().get();
		assertEquals("Silent", fragment(again).findPreference("pref_key_ringtone").getSummary());
	}
}
