/*
 * Robolectric tests of the PIN screen. Each mode is driven by typing into the field and clicking
 * OK, then the tests check the prompt text, the stored pin_code and the finish with RESULT_OK. One
 * test starts from the settings screen to check which mode each PIN row passes on. The tests read
 * the same default SharedPreferences that LockActivity writes to.
 */
package com.lantetec.notepadcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private LockActivity lock;

    private void open(int type) {
        // setup() takes the activity through create, start and resume, so the OK listener is in
        // place before enter clicks it.
        lock = Robolectric.buildActivity(LockActivity.class, new Intent().putExtra("type", type)).setup().get();
    }

    private void enter(String pin) {
        ((EditText) lock.findViewById(R.id.lock_pin)).setText(pin);
        lock.findViewById(R.id.lock_ok).performClick();
    }

    private void assertPrompt(int text) {
        assertEquals(lock.getString(text), ((TextView) lock.findViewById(R.id.lock_prompt)).getText().toString());
    }

    private void assertDone() {
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void pinRowsStartLockWithTheirType() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // The array index is the expected mode. key_pin is clicked twice and must start mode 0,
        // then mode 1; key_change_pin must start mode 2.
        int[] keys = {R.string.key_pin, R.string.key_pin, R.string.key_change_pin};
        for (int type = 0; type < keys.length; type++) {
            fragment.findPreference(activity.getString(keys[type])).performClick(fragment.getPreferenceScreen());
            // getNextStartedActivity takes the intent off the shadow's list, so each round sees
            // the one its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(type, started.getIntExtra("type", -1));
        }
    }

    @Test
    public void settingAPinRefusesAShortOne() {
        open(0);
        enter("12");
        assertPrompt(R.string.pin_short);
        // A refused entry leaves the activity open for another try.
        assertFalse(lock.isFinishing());
        enter("1234");
        assertEquals("1234", prefs.getString("pin_code", null));
        assertDone();
    }

    @Test
    public void changingThePinAsksForTheSavedOneFirst() {
        prefs.edit().putString("pin_code", "1234").commit();
        open(2);
        // A wrong PIN only changes the prompt. The right one switches to asking for a new PIN, and
        // that third entry is the one saved.
        enter("9999");
        assertPrompt(R.string.pin_wrong);
        enter("1234");
        assertPrompt(R.string.pin_new);
        enter("5678");
        assertEquals("5678", prefs.getString("pin_code", null));
        assertDone();
    }

    @Test
    public void turningThePinOffRemovesIt() {
        prefs.edit().putString("pin_code", "1234").commit();
        open(1);
        enter("1234");
        assertNull(prefs.getString("pin_code", null));
        assertDone();
    }
}
