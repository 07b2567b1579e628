/*
 * Shows the settings as a preference fragment filling the window. Each activity result is
 * forwarded to that fragment so it can act on requests the activity started.
 */
package com.lantetec.notepadcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lantetec.notepadcloud.Fragments.MyPreferenceFragment;

public class SettingsActivity extends Activity {

    private MyPreferenceFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment is made on every onCreate and replaces any fragment restored into the
        // content view.
        fragment = new MyPreferenceFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    // Results of requests the activity started itself (the Drive consent) go on to the fragment.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
