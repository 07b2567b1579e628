/*
 * Prints each direct child of the settings screen on one line: its title, then [on] or [off] for a
 * TwoStatePreference, then " - " and the summary when one is set. For example, a checked row
 * titled A with summary B prints "A [on] - B". It asserts nothing, so it passes whatever the
 * screen shows, as long as the activity starts.
 */
package com.lantetec.notepadcloud;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The app's start under Robolectric (left out of the test run): opens SettingsActivity and prints the screen.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            String state = preference instanceof TwoStatePreference
                    ? (((TwoStatePreference) preference).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(preference.getTitle() + state + (preference.getSummary() == null ? "" : " - " + preference.getSummary()));
        }
    }
}
