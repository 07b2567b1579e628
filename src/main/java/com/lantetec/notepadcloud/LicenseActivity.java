/*
 * Shows the license text laid out in activity_license; it reads no extras and returns no result.
 */
package com.lantetec.notepadcloud;

import android.app.Activity;
import android.os.Bundle;

public class LicenseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
    }
}
