/*
 * Robolectric tests of the settings screen: its rows and version text, Google sign-in and
 * sign-out, and backing up and restoring the notes database on Drive. Sign-in and consent screens
 * are answered through the shadow's started-for-result list, with request codes 201 and 202. The
 * main looper is idled after each click so that posted work runs. Backup and restore finish on
 * background threads, so waitFor polls until the condition holds, such as the screen being enabled
 * again. Each database file is written with text naming its suffix, so a restore can be checked
 * file by file.
 */
package com.lantetec.notepadcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.lantetec.notepadcloud.Values.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The main database file and SQLite's shared-memory and write-ahead-log side files; holds
     * checks all three after a restore.
     */
    private static final String[] SUFFIXES = {".db", ".db-shm", ".db-wal"};
    private SettingsActivity activity;
    private String database;
    private PreferenceFragment fragment;

    @Before
    public void open() {
        activity = Robolectric.setupActivity(SettingsActivity.class);
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // The path where the app keeps its notes database, from Config.DB_NAME under the app's
        // databases folder.
        database = activity.getDatabasePath(Config.DB_NAME).toString();
    }

    private String summary(int key) {
        return fragment.findPreference(activity.getString(key)).getSummary().toString();
    }

    private boolean driveOn() {
        return ((TwoStatePreference) fragment.findPreference(activity.getString(R.string.key_cloud))).isChecked();
    }

    private void click(int key) {
        // The preference's performClick takes the screen as its argument. Idling the main looper
        // afterwards runs what the click posted, such as dialogs and task listeners.
        fragment.findPreference(activity.getString(key)).performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(int requestCode, int resultCode, Intent data) {
        // Takes the next start-for-result off the shadow's list and checks its request code. It
        // then delivers the answer to the activity's onActivityResult, which SettingsActivity
        // passes on to the fragment.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn(String email) {
        click(R.string.key_cloud);
        // 201 is the sign-in request; its result carries the chosen account name in
        // KEY_ACCOUNT_NAME, which is how the sign-in learns the email.
        answer(201, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
    }

    // Runs the main thread until the Drive work in the background has brought the condition about.
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten rounds more once it holds, for work that still runs behind it.
        int settle = 10;
        // At most 500 rounds of 20 ms, about ten seconds. If the condition never holds, the final
        // assert fails the test.
        for (int i = 0; i < 500 && settle > 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                settle--;
            }
        }
        assertTrue(condition.call());
    }

    private String progress() {
        return ((TextView) activity.findViewById(R.id.progress_details)).getText().toString();
    }

    @Test
    public void screenShowsEveryPreferenceAndTheVersion() {
        assertEquals(8, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals("1.1 (2) release", summary(R.string.key_version));
    }

    @Test
    public void rateOpensTheStorePage() {
        click(R.string.key_rate);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.lantetec.notepadcloud", intent.getDataString());
    }

    @Test
    public void licencesShowTheirText() {
        click(R.string.key_license);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), intent.getComponent().getClassName());
        LicenseActivity licenses = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) licenses.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(licenses.getString(R.string.licenses), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void signingInShowsTheAccountAlsoWhenTheScreenOpensAgain() {
        signIn("ann@example.com");
        // The summary is the signedin text followed directly by the email. open() builds a new
        // activity, so the second check reads what was stored rather than what the first screen
        // kept.
        assertEquals(activity.getString(R.string.signedin) + "ann@example.com", summary(R.string.key_cloud));
        open();
        assertEquals(activity.getString(R.string.signedin) + "ann@example.com", summary(R.string.key_cloud));
    }

    @Test
    public void driveWithoutASignedInAccountIsTurnedOff() {
        click(R.string.key_cloud);
        answer(201, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.menu_cloud_summery), summary(R.string.key_cloud));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertFalse(driveOn());
        // Drive stored as on, but no account signed in.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.string.key_cloud), true).commit();
        open();
        assertFalse(driveOn());
    }

    @Test
    public void switchingDriveOffSignsOut() {
        signIn("ann@example.com");
        click(R.string.key_cloud);
        assertEquals(activity.getString(R.string.menu_cloud_summery), summary(R.string.key_cloud));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        // Switched on again, it asks for a sign-in.
        click(R.string.key_cloud);
        assertEquals(201, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    private void write(String text) throws Exception {
        new File(database).getParentFile().mkdirs();
        for (String suffix : SUFFIXES) {
            // Each file gets the text plus its own suffix. For example, write("old") puts "old.db"
            // into notes.db and "old.db-wal" into notes.db-wal, so a file swapped with another one
            // shows up.
            Files.write(new File(database + suffix).toPath(), (text + suffix).getBytes());
        }
    }

    private boolean holds(String text) throws Exception {
        for (String suffix : SUFFIXES) {
            // Returns false at the first file whose bytes differ; a missing file makes
            // readAllBytes throw instead.
            if (!new String(Files.readAllBytes(new File(database + suffix).toPath())).equals(text + suffix)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void backupReplacesTheDriveCopyAndRestoreBringsItBack() throws Exception {
        signIn("bob@example.com");
        write("old");
        click(R.string.key_backup);
        confirm();
        // The account lacks the Drive scope: the consent answer reaches the fragment through the activity.
        answer(202, Activity.RESULT_OK, null);
        // The first backup is over once the screen is enabled again, so the second backup then
        // finds a Drive copy to replace.
        waitFor(() -> fragment.getPreferenceScreen().isEnabled());
        write("new");
        click(R.string.key_backup);
        confirm();
        waitFor(() -> fragment.getPreferenceScreen().isEnabled());
        assertEquals("", progress());
        // The last backup's time is stored under backup_time in the preferences file named after
        // the app. The backup row's summary shows it after the last_backup text.
        String time = activity.getSharedPreferences(activity.getString(R.string.app_name), 0).getString("backup_time", null);
        assertEquals(activity.getString(R.string.last_backup) + time, summary(R.string.key_backup));

        // The local files are changed after the backup, so only a working restore can bring back
        // "new".
        write("changed");
        click(R.string.key_restore);
        confirm();
        waitFor(() -> holds("new") && fragment.getPreferenceScreen().isEnabled());
        assertEquals("", progress());
    }

    @Test
    public void restoreWithNoBackupSaysSoAndKeepsTheNotes() throws Exception {
        // Not offered while Drive is off.
        click(R.string.key_restore);
        // Null here means the click opened no dialog at all in this test.
        assertNull(ShadowAlertDialog.getLatestDialog());
        signIn("carol@example.com");
        write("mine");
        click(R.string.key_restore);
        confirm();
        waitFor(() -> fragment.getPreferenceScreen().isEnabled());
        assertEquals(activity.getString(R.string.backup_not_found), progress());
        assertTrue(holds("mine"));
    }
}
