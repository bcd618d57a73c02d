/*
 * Settings screen hosting a preference fragment that shows the two update intervals as summaries
 * and reacts to two switches. The activity keeps the shared PreferencesStore in a static field
 * that the fragment uses in its dialog callback. Changing an interval just updates its summary,
 * and turning the order-complete switch off stops CheckOrderService. Turning the foreground switch
 * off asks for confirmation first.
 */
package by.mitavel.exmo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import by.mitavel.exmo.service.CheckOrderService;
import by.mitavel.exmo.storage.PreferencesStore;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Static so the nested static fragment can reach it; set in onCreate and read only later, when
     * a confirmation dialog button is pressed.
     */
    static PreferencesStore appSettings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getFragmentManager().beginTransaction()
                .replace(R.id.prefs_content, new SettingsFragment())
                .commit();
        appSettings = PreferencesStore.getInstance(this);


    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        EditTextPreference mainScreenUpdatePref;
        EditTextPreference alertScreenUpdatePref;
        SwitchPreference orderCompletePref;
        SwitchPreference showForegroundPref;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            mainScreenUpdatePref = (EditTextPreference) findPreference("main_screen_update");
            // The summary starts from the value stored in PreferencesStore, not from the
            // preference's own text.
            mainScreenUpdatePref.setSummary(String.valueOf(PreferencesStore.getInstance(getActivity()).getMainScreenUpdate()));
            mainScreenUpdatePref.setOnPreferenceChangeListener(this);

            alertScreenUpdatePref = (EditTextPreference) findPreference("alert_screen_update");
            alertScreenUpdatePref.setSummary(String.valueOf(PreferencesStore.getInstance(getActivity()).getAlertScreenUpdate()));
            alertScreenUpdatePref.setOnPreferenceChangeListener(this);

            orderCompletePref = (SwitchPreference) findPreference("order_complete");
            orderCompletePref.setOnPreferenceChangeListener(this);

            showForegroundPref = (SwitchPreference) findPreference("show_foreground");
            showForegroundPref.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Returning true at the end lets the preference keep the new value; the summary
                // shows the value as entered.
                if (preference.getKey().equals("main_screen_update")) {
                    mainScreenUpdatePref.setSummary(String.valueOf(newValue));
                }
                if (preference.getKey().equals("alert_screen_update")) {
                    alertScreenUpdatePref.setSummary(String.valueOf(newValue));
                }
                if (preference.getKey().equals("order_complete")) {
                    System.out.println("ORDER COMP SWITCH");
                    // Switches pass a Boolean. Only switching off acts here; turning it on starts
                    // nothing in this fragment.
                    boolean isChecked = (boolean) newValue;
                    if (!isChecked) {
                        System.out.println("ORDER COMP SWITCH " + !isChecked);
                        Intent serviceIntent = new Intent(getActivity(), CheckOrderService.class);
                        getActivity().stopService(serviceIntent);
                    }
                }
                if (preference.getKey().equals("show_foreground")) {
                    final boolean isChecked = (boolean) newValue;
                    // Returning false below rejects the change, so the switch stays on until the
                    // user confirms.
                    if (!isChecked) {
                        // Switching off only happens after the user confirms it
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Внимание!!!");
                        builder.setMessage("Отключение этой опции существенно снижает шанс срабатывания уведомлений и отложенных ордеров! Вы действительно хотите её отключить?");
                        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // On confirm, the false value is saved to PreferencesStore and the
                                // switch is set off directly; setChecked does not go through this
                                // listener again.
                                appSettings.saveShowForeground(isChecked);
                                showForegroundPref.setChecked(isChecked);
                            }
                        });
                        builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.create().show();
                        return false;
                    }

                }
            return true;
            }

        }
}
