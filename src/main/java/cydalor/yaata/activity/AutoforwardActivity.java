/*
 * Shows the auto-forward settings screen: the global one, or one for a single chat chosen by the
 * "phone" intent extra. The activity hosts AutoforwardFragment, which binds the matching
 * preference XML to either the default preferences or the chat's own preferences file. The
 * fragment keeps every summary line in step with the stored values and turns the enable switch
 * back off whenever SMS permission is missing. Any preference change sets restartDrawer on the
 * activity. That flag survives recreation through the saved state and goes back to the caller in
 * the result intent when the user leaves with back or the home button.
 */
package cydalor.yaata.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lifeapps.android.sms.lifemessages.chats.R;

import java.util.Set;

import cydalor.yaata.ThemeHelper;
import cydalor.yaata.chat.ChatInfo;
import cydalor.yaata.chat.ChatLookup;
import cydalor.yaata.autoforward.AutoforwardSettings;
import cydalor.yaata.Permissions;
import cydalor.yaata.PrefNames;
import cydalor.yaata.util.ForegroundState;

public class AutoforwardActivity extends AppCompatPreferenceActivity
{
    /**
     * Set by the fragment on any preference change and reported to the caller as the
     * "restartdrawer" result extra.
     */
    boolean restartDrawer;
    private AutoforwardFragment settingsFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        // A change made before the activity was recreated is still reported.
        restartDrawer = savedInstanceState != null && savedInstanceState.getBoolean("restartdrawer");
        ThemeHelper.setupActionBar(this);
        ThemeHelper.setActionBarColor(this, 0xFF273238);

        // A missing extra gives a null phone, which makes the fragment show the global settings.
        this.settingsFragment = AutoforwardFragment.newInstance(getIntent().getStringExtra("phone"));
        // replace() swaps out whatever fragment the manager restored after recreation, so a second
        // copy is not stacked in the content view.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Home goes through onBackPressed so the result intent is set the same way in both
                // cases.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("restartdrawer", restartDrawer);
    }

    @Override
    public void onBackPressed()
    {
        // Always reports RESULT_OK; callers read the extra to learn whether anything changed.
        Intent intent = new Intent();
        intent.putExtra("restartdrawer", restartDrawer);
        setResult(RESULT_OK, intent);
        finish();
    }

    public static final class AutoforwardFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        private boolean isIndividual;
        /**
         * The preferences file this screen writes to; updateSummary reads ringtone values from it.
         */
        private SharedPreferences prefs;

        /**
         * The phone number travels in the fragment arguments, so it comes back when the system
         * recreates the fragment.
         */
        public static AutoforwardFragment newInstance(final String phoneNr)
        {
            AutoforwardFragment fragment = new AutoforwardFragment();
            Bundle args = new Bundle();
            args.putString("PHONE_NR", phoneNr);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            final Bundle arguments = getArguments();
            final String phoneNr = arguments != null ? arguments.getString("PHONE_NR") : null;
            if (! TextUtils.isEmpty(phoneNr))
            {
                final ChatInfo chatInfo = ChatLookup.get(getActivity(), phoneNr);
                final String prefsName = PrefNames.forPhone(phoneNr);
                // The cast relies on the host being an AppCompatPreferenceActivity, as
                // AutoforwardActivity is.
                ThemeHelper.setSubtitle((AppCompatPreferenceActivity) getActivity(), getString(R.string.subtitle_activity_settings_for) + " " + chatInfo.getDisplayName());
                isIndividual = true;
                // This must run before addPreferencesFromResource, so the inflated preferences
                // read and write the chat's own file rather than the default one.
                getPreferenceManager().setSharedPreferencesName(prefsName);
                prefs = getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                addPreferencesFromResource(R.xml.autoforward_individual);
            }
            else
            {
                prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                addPreferencesFromResource(R.xml.autoforward);

                TwoStatePreference pref = (TwoStatePreference) getPreferenceScreen().findPreference("pref_key_autoforward_enabled");
                // Auto-forwarding stays on only with SMS permission: a stored true without it is
                // switched off both through AutoforwardSettings and on the switch. The change
                // listener is registered only in onResume, so this change fires no callback.
                if (! Permissions.hasSmsPermissions(getActivity()) && pref != null && pref.isChecked())
                {
                    AutoforwardSettings.setEnabled(getActivity(), false);
                    pref.setChecked(false);
                }
            }

            // Fills every summary once at start; later changes update single entries through
            // onSharedPreferenceChanged.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
            {
                updateSummaries(getPreferenceScreen().getPreference(i));
            }
        }

        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
        {
            final View view = super.onCreateView(inflater, container, savedInstanceState);

            // Styling is posted rather than run now, first after 50 ms and again after 1300 ms
            // with a redraw, so rows that appear after this call also lose their dividers and get
            // wrapping text.
            new android.os.Handler().postDelayed(
                    new Runnable()
                    {
                        public void run()
                        {
                            styleViewsSafely(container);
                        }
                    },
                    50);
            new android.os.Handler().postDelayed(
                    new Runnable()
                    {
                        public void run()
                        {
                            refreshViews(container);
                        }
                    },
                    1300);

            // Clears the dividers of the list that already exists; the posted passes cover
            // anything inside container that appears later.
            final ListView listView = view.findViewById(android.R.id.list);
            if (listView != null)
            {
                listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
                listView.setDividerHeight(0);
            }

            return view;
        }


        /**
         * Walks the whole view tree under container depth-first. It removes list dividers and lets
         * every TextView wrap onto several lines, and recurses into any nested group, including
         * the ListView itself.
         */
        private void styleViews(ViewGroup container)
        {
            int count = container.getChildCount();
            for (int i = 0; i < count; i++)
            {
                final View view = container.getChildAt(i);

                if (view instanceof ListView)
                {
                    final ListView listView = (ListView) view;
	                listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
	                listView.setDividerHeight(0);
                }

                if (view instanceof TextView)
                {
                    final TextView textView = (TextView) view;
	                textView.setSingleLine(false);
                }

                if (view instanceof ViewGroup)
                {
                	styleViews((ViewGroup) view);
                }
            }
        }

        /**
         * Any exception, such as the one a null container causes, is printed, and the posted task
         * ends without crashing.
         */
        private void styleViewsSafely(final ViewGroup container)
        {
	        try
	        {
		        styleViews(container);
	        }
	        catch (final Exception e)
	        {
		        e.printStackTrace();
	        }
        }

        private void refreshViews(final ViewGroup container)
        {
	        try
	        {
		        styleViews(container);
		        // Asks for a redraw from the posted task so the restyled rows are drawn again.
		        container.postInvalidate();
	        }
	        catch (final Exception e)
	        {
		        e.printStackTrace();
	        }
        }

        @Override
        public final void onResume()
        {
            super.onResume();
	        // Marks the app as in the foreground while this screen is shown; onPause sets the
	        // state back to an empty string.
	        ForegroundState.setState("APP");

            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onPause()
        {
            super.onPause();
	        ForegroundState.setState("");

            // Unregister the listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
        {
            // findPreference returns null for keys not shown on this screen, and updateSummary
            // then does nothing, though the drawer flag is still set.
            updateSummary(findPreference(key));
            ((AutoforwardActivity) getActivity()).restartDrawer = true;

	        // Re-checks permission when the switch changes. setChecked(false) stores the value and
	        // fires this listener again, but the switch is then unchecked, so the check stops
	        // there.
	        if (key.equals("pref_key_autoforward_enabled"))
	        {
		        TwoStatePreference pref = (TwoStatePreference) getPreferenceScreen().findPreference("pref_key_autoforward_enabled");
		        if (! Permissions.hasSmsPermissions(getActivity()) && pref != null && pref.isChecked())
		        {
			        AutoforwardSettings.setEnabled(getActivity(), false);
			        pref.setChecked(false);
		        }
	        }

        }

        /**
         * Recurses through categories and nested screens so that only leaf preferences get
         * summaries.
         */
        private void updateSummaries(final Preference p)
        {
            if (p instanceof PreferenceCategory)
            {
                final PreferenceCategory pCat = (PreferenceCategory) p;
                for (int i = 0; i < pCat.getPreferenceCount(); i++)
                {
                    updateSummaries(pCat.getPreference(i));
                }
            }
            else if (p instanceof PreferenceScreen)
            {
                final PreferenceScreen pScreen = (PreferenceScreen) p;
                for (int i = 0; i < pScreen.getPreferenceCount(); i++)
                {
                    updateSummaries(pScreen.getPreference(i));
                }
            }
            else
            {
                updateSummary(p);
            }
        }

        private void updateSummary(final Preference p)
        {
            if (p instanceof ListPreference)
            {
                ListPreference listPref = (ListPreference) p;
                p.setSummary(listPref.getEntry());
            }
            if (p instanceof EditTextPreference)
            {
                EditTextPreference editTextPref = (EditTextPreference) p;
                p.setSummary(editTextPref.getText());
            }
            if (p instanceof MultiSelectListPreference)
            {
                final MultiSelectListPreference multiSelectListPref = (MultiSelectListPreference) p;
                Set<String> values = multiSelectListPref.getValues();
                CharSequence[] entryValues = multiSelectListPref.getEntryValues();
                CharSequence[] entries = multiSelectListPref.getEntries();
                // Joins the labels of the selected values in entry order. The separator becomes ",
                // " only once something has been written, so no leading comma appears.
                StringBuilder summary = new StringBuilder();
                String separator = "";
                for (int i = 0; i < entryValues.length; i++)
                {
                    if (values.contains(entryValues[i].toString()))
                    {
                        if (summary.length() > 0)
                        {
                            separator = ", ";
                        }
                        String label = entries[i].toString();
                        // Cuts a trailing parenthesised part from the label: "Email (work)"
                        // becomes "Email". A match at position 0 leaves the label untouched.
                        int pos = label.indexOf(" (");
                        if (pos > 0)
                        {
                            label = label.substring(0, pos);
                        }
                        summary.append(separator).append(label);
                    }
                }
                // When no value is selected, the summary shows the disabled text instead of
                // staying empty.
                if (summary.length() == 0)
                {
                    p.setSummary(this.getString(R.string.preferences_notifications_summary_multi_select_disabled));
                }
                else
                {
                    p.setSummary(summary.toString());
                }
            }
            if (p instanceof RingtonePreference)
            {
                // Each refresh installs a new listener in place of the old one; it updates the
                // summary as soon as a ringtone is picked.
                p.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener()
                        {
                            public boolean onPreferenceChange(final Preference preference, final Object newValue)
                            {
                                return onRingtoneChanged(p, preference, newValue);
                            }
                        }
                );

                RingtonePreference ringtonePref = (RingtonePreference) p;
                String key = ringtonePref.getKey();
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // For "pref_key_ringtone" the value is looked up in order: the screen's own file,
                // then the global value, then the system's default notification sound. Any other
                // ringtone key falls back to an empty string, which shows as silent.
                Uri val = Uri.parse("");
                if (key.equals("pref_key_ringtone"))
                {
                    val = Uri.parse(sp.getString(key, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
                }
                setRingtoneSummary(ringtonePref, prefs.getString(key, val.toString()));
            }
        }

        /**
         * Returning true lets the preference store the new value.
         */
        private boolean onRingtoneChanged(final Preference p, final Preference preference, final Object newValue)
        {
            setRingtoneSummary((RingtonePreference) p, (String) newValue);
            return true;
        }

        private void setRingtoneSummary(final RingtonePreference ringtonePref, final String newValueUri)
        {
            // A null or empty URI means silent, and a URI for which RingtoneManager returns no
            // ringtone also keeps the silent label.
            String newValue = getString(R.string.preferences_notifications_silent);
            if (newValueUri != null && newValueUri.length() != 0)
            {
                Uri uri = Uri.parse(newValueUri);
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                if (ringtone != null)
                {
                    newValue = ringtone.getTitle(getActivity());
                }
            }
            ringtonePref.setSummary(newValue);
        }
    }
}
