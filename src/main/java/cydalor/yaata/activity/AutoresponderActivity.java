/*
 * Shows and edits autoresponder settings, either globally in the default shared preferences or for
 * one phone number in that number's own preferences file, chosen by the "phone" intent extra. The
 * activity only hosts the fragment and, when the user leaves, returns a result saying whether any
 * setting changed. The fragment inflates the matching XML screen, fills every summary from the
 * stored values, and while resumed listens for preference writes to refresh the changed summary
 * and flag the change. In the global screen the enabled switch is forced off whenever the required
 * permissions are missing, both on creation and whenever the switch is turned on.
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
import android.os.Handler;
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
import cydalor.yaata.Log;
import cydalor.yaata.Permissions;
import cydalor.yaata.PrefNames;
import cydalor.yaata.ResponseWindowUtils;
import cydalor.yaata.chat.ChatInfo;
import cydalor.yaata.chat.ChatLookup;
import cydalor.yaata.autoforward.AutoforwardSettings;
import cydalor.yaata.util.ForegroundState;

public class AutoresponderActivity extends AppCompatPreferenceActivity {

    /**
     * Set to true by the fragment on any preference write and sent back as the "restartdrawer"
     * extra, so it stays false if the user changes nothing.
     */
    boolean restartDrawer;

    private AutoresponderFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        // A change made before the activity was recreated is still reported.
        restartDrawer = savedInstanceState != null && savedInstanceState.getBoolean("restartdrawer");
        ThemeHelper.setupActionBar(this);

        ThemeHelper.setActionBarColor(this, 0xFF273238);

        // A missing or empty extra makes the fragment show the global settings instead of
        // per-contact ones.
        String phoneNr = getIntent().getStringExtra("phone");
        fragment = AutoresponderFragment.newInstance(phoneNr);

        // commitAllowingStateLoss lets the transaction go through even if the activity's state has
        // already been saved, rather than throwing.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The toolbar home button goes through onBackPressed so the result extra is set the
            // same way in both cases.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("restartdrawer", restartDrawer);
    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK; the caller tells a change apart only by the boolean
        // extra.
        Intent result = new Intent();
        result.putExtra("restartdrawer", restartDrawer);
        setResult(RESULT_OK, result);
        finish();
    }

    public static final class AutoresponderFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        private SharedPreferences sharedPreferences;

        private boolean individual;

        /**
         * The number travels in the arguments bundle so it is still there when the system
         * recreates the fragment.
         */
        public static AutoresponderFragment newInstance(final String phoneNr) {

            final AutoresponderFragment fragment = new AutoresponderFragment();
            final Bundle args = new Bundle();
            args.putString("PHONE_NR", phoneNr);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final Bundle args = getArguments();
            // Null arguments and a null or empty number both lead to the global branch below.
            final String phoneNr = args != null ? args.getString("PHONE_NR") : null;

            if (!TextUtils.isEmpty(phoneNr)) {

                final ChatInfo ci = ChatLookup.get(getActivity(), phoneNr);

                final String prefsName = PrefNames.forPhone(phoneNr);

                ThemeHelper.setSubtitle(
                        (AppCompatPreferenceActivity) getActivity(),
                        getString(R.string.subtitle_activity_settings_for) + " " + ci.getDisplayName());

                // The preferences file name must be set before addPreferencesFromResource, so the
                // preferences inflated from XML read and write the per-phone file and not the
                // default one.
                getPreferenceManager().setSharedPreferencesName(prefsName);

                // Kept in a field because the ringtone summary code reads the current value from
                // whichever file this screen edits.
                sharedPreferences = getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);

                addPreferencesFromResource(R.xml.autoresponder_individual);
                individual = true;

            } else {

                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                addPreferencesFromResource(R.xml.autoresponder);

                // Switch the autoresponder off if the required permissions are missing
                final TwoStatePreference tw = (TwoStatePreference) getPreferenceScreen()
                        .findPreference("pref_key_autoresponder_enabled");
                // The listener is not registered yet in onCreate, so turning the switch off here
                // does not reach onSharedPreferenceChanged.
                if (!Permissions.hasRequiredPermissions(getActivity()) && tw != null && tw.isChecked()) {
                    AutoforwardSettings.setAutoresponderEnabled(getActivity(), false);
                    tw.setChecked(false);
                }
            }

            // Only the top-level items are walked here; updateSummaries recurses into categories
            // and nested screens itself.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                updateSummaries(getPreferenceScreen().getPreference(i));
            }

            Preference.OnPreferenceChangeListener onChangeListener = (preference, newValue) -> handleTimeWindowChange(preference, newValue);

            Preference timeWindow = getPreferenceScreen().findPreference("pref_autoresponder_respond_time_window");

            if (timeWindow != null) {
                timeWindow.setOnPreferenceChangeListener(onChangeListener);
            }

            // Runs after the summary loop, so this formatted time-window text is what the user
            // sees.
            if(getPreferenceScreen().findPreference("pref_autoresponder_respond_time_window")!=null) {
                getPreferenceScreen().findPreference("pref_autoresponder_respond_time_window").setSummary(
                        getString(R.string.pref_autoresponder_respond_time_window, ResponseWindowUtils.getTimeWindow(getActivity())));
            }
        }

        /**
         * Returning true lets the new value be stored; the stored write then also reaches
         * onSharedPreferenceChanged while the fragment is resumed.
         */
        private boolean handleTimeWindowChange(Preference preference, Object responseTimeWindow) {
            Log.debug(getString(R.string.pref_autoresponder_respond_time_window));
            preference.setSummary("cipa");

            getPreferenceScreen().findPreference("pref_autoresponder_respond_time_window").setSummary(
                    getString(R.string.pref_autoresponder_respond_time_window, ResponseWindowUtils.getTimeWindow(getActivity())));

            return true;
        }



        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View v = super.onCreateView(inflater, container, savedInstanceState);
            // The list rows may not exist yet when onCreateView returns, so divider removal is
            // repeated after 50 ms and again after 1300 ms; any exception, for example from a null
            // container, is caught and printed.
            new Handler().postDelayed(() -> removeDividersDelayed(container), 50);
            new Handler().postDelayed(() -> refreshLayout(container), 1300);

            // Clears the dividers on the fragment's own list right away; the delayed passes cover
            // lists elsewhere in the container.
            ListView lv = v.findViewById(android.R.id.list);
            if (lv != null) {
                lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
                lv.setDividerHeight(0);
            }
            return v;
        }

        /**
         * Walks the view tree depth-first, hiding dividers on every ListView and letting every
         * TextView wrap onto several lines so long titles and summaries show in full.
         */
        private void removeDividers(ViewGroup viewGroup) {
            final int cc = viewGroup.getChildCount();
            for (int c = 0; c < cc; c++) {
                final View child = viewGroup.getChildAt(c);
                if (child instanceof ListView) {
                    final ListView lv = (ListView) child;
                    lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
                    lv.setDividerHeight(0);
                }
                if (child instanceof TextView) {
                    ((TextView) child).setSingleLine(false);
                }

                if (child instanceof ViewGroup) {
                    removeDividers((ViewGroup) child);
                }
            }
        }

        private void removeDividersDelayed(ViewGroup viewGroup) {
            try {
                removeDividers(viewGroup);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void refreshLayout(ViewGroup viewGroup) {
            try {
                removeDividers(viewGroup);
                // Asks for a redraw from any thread so the changed dividers and line modes show
                // up.
                viewGroup.postInvalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onResume() {
            super.onResume();

            ForegroundState.setState("APP");

            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onPause() {
            super.onPause();

            ForegroundState.setState("");

            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onSharedPreferenceChanged(
                final SharedPreferences sharedPreferences,
                final String key) {

            // findPreference returns null for keys not on this screen; every instanceof check in
            // updateSummary is then false, so nothing happens.
            updateSummary(findPreference(key));

            ((AutoresponderActivity)getActivity()).restartDrawer = true;

            if (key.equals("pref_key_autoresponder_enabled")) {
                final TwoStatePreference tw = (TwoStatePreference) getPreferenceScreen()
                        .findPreference("pref_key_autoresponder_enabled");
                // setChecked(false) writes the key again and comes back here, but then isChecked
                // is false, so the second call stops without looping.
                if (!Permissions.hasRequiredPermissions(getActivity()) && tw != null && tw.isChecked()) {
                    AutoforwardSettings.setAutoresponderEnabled(getActivity(), false);
                    tw.setChecked(false);
                }
            }
        }

        /**
         * Categories and nested screens are opened recursively, so only leaf preferences get a
         * summary.
         */
        private void updateSummaries(Preference preference) {
            if (preference instanceof PreferenceCategory) {
                PreferenceCategory pCat = (PreferenceCategory)preference;
                for (int i=0; i<pCat.getPreferenceCount(); i++) {
                    updateSummaries(pCat.getPreference(i));
                }
            } else if (preference instanceof PreferenceScreen) {
                PreferenceScreen pCat = (PreferenceScreen)preference;
                for (int i=0; i<pCat.getPreferenceCount(); i++) {
                    updateSummaries(pCat.getPreference(i));
                }
            } else {
                updateSummary(preference);
            }
        }

        private void updateSummary(Preference preference) {

            if (preference instanceof ListPreference) {
                // A list shows the label of the selected entry, not its stored value.
                preference.setSummary(((ListPreference)preference).getEntry());
            }
            if (preference instanceof EditTextPreference) {
                // The time window gets a formatted sentence instead of the raw text that was
                // entered.
                if (preference.getKey().equals("pref_autoresponder_respond_time_window")) {
                    preference.setSummary(
                            getString(R.string.pref_autoresponder_respond_time_window, ResponseWindowUtils.getTimeWindow(getActivity())));
                } else {
                    preference.setSummary(((EditTextPreference)preference).getText());
                }
            }
            if (preference instanceof MultiSelectListPreference) {
                final MultiSelectListPreference pref = (MultiSelectListPreference)preference;
                final Set<String> selected = pref.getValues();
                final CharSequence[] entryValues = pref.getEntryValues();
                final CharSequence[] entries = pref.getEntries();
                final StringBuilder result = new StringBuilder();
                String separator= "";
                // For entryValues {"a","b","c"}, entries {"Mon (work)","Tue","Wed"} and selection
                // {"a","c"} the summary becomes "Mon, Wed": the separator turns into ", " once
                // text exists, and " (work)" is cut.
                for (int i = 0; i< entryValues.length;i++) {
                    if (selected.contains(entryValues[i].toString())) {
                        if (result.length() > 0) {
                            separator = ", ";
                        }
                        // Drop any parenthesised suffix from the entry label
                        String entry = entries[i].toString();
                        final int start = entry.indexOf(" (");
                        // Requiring start > 0 keeps a label that begins with " (" whole instead of
                        // turning it into an empty string.
                        if (start > 0) {
                            entry = entry.substring(0, entry.indexOf(" ("));
                        }
                        result.append(separator).append(entry);
                    }
                }
                // With no item selected the summary shows the disabled text rather than staying
                // blank.
                if (result.length() == 0) {
                    preference.setSummary(getString(R.string.preferences_notifications_summary_multi_select_disabled));
                } else {
                    preference.setSummary(result.toString());
                }
            }
            if (preference instanceof RingtonePreference) {

                // The listener is set again on every refresh; the lambda passes the outer
                // preference, so the one the callback receives is ignored.
                preference.setOnPreferenceChangeListener((notUsedPreference, newValue) -> onRingtoneChanged(preference, notUsedPreference, newValue));

                final RingtonePreference pref = (RingtonePreference)preference;
                final String keyRingtone = pref.getKey();
                final SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(
                                getActivity());
                Uri defaultUri = Uri.parse("");
                // Only this key gets a fallback: the default preferences' value for the same key,
                // or the system default notification sound when none is stored.
                if (keyRingtone.equals("pref_key_ringtone")) {
                    defaultUri = Uri.parse(sharedPreferences.getString(keyRingtone,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
                }
                // The value comes from the file this screen edits, so a per-contact screen with no
                // stored ringtone shows the global ringtone via the fallback above.
                final String value =
                        this.sharedPreferences.getString(
                                keyRingtone,
                                defaultUri.toString());
                updateRingtoneSummary(pref, value);
            }
        }

        private boolean onRingtoneChanged(Preference preference,
                                          Preference notUsedPreference,
                                          Object newValue) {
            // Ringtone preferences deliver the new URI as a string, which is why the cast is made.
            updateRingtoneSummary((RingtonePreference) preference, (String) newValue);
            return true;
        }

        private void updateRingtoneSummary(RingtonePreference ringtonePreference, String newValue) {
            String summary;

            // A null or empty value, and a URI that RingtoneManager cannot resolve, both show the
            // silent label.
            if (newValue == null || newValue.length() == 0) {
                summary = getString(R.string.preferences_notifications_silent);
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(newValue));
                if (ringtone != null) {
                    summary = ringtone.getTitle(getActivity());
                } else {
                    summary = getString(R.string.preferences_notifications_silent);
                }
            }
            ringtonePreference.setSummary(summary);
        }

    }
}
