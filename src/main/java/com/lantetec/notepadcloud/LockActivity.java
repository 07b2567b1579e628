/*
 * Sets, turns off or changes the app PIN according to the type extra, which defaults to 0 when
 * absent. The PIN is stored as a string under pin_code in the default SharedPreferences. Each OK
 * press clears the field and runs check: entries under four characters are refused, and modes 1
 * and 2 first require the saved PIN. On success the change is committed, RESULT_OK is set and the
 * activity finishes; otherwise only the prompt changes.
 */
package com.lantetec.notepadcloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class LockActivity extends Activity {

    private static final String KEY_PIN_CODE = "pin_code";
    private SharedPreferences prefs;
    private TextView prompt;
    private EditText pin;
    // 0 sets a new PIN, 1 turns the PIN off, 2 changes it (and becomes 0 once the saved PIN is right).
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prompt = findViewById(R.id.lock_prompt);
        pin = findViewById(R.id.lock_pin);
        type = getIntent().getIntExtra("type", 0);
        prompt.setText(type == 0 ? R.string.pin_new : R.string.pin_current);
        findViewById(R.id.lock_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check(pin.getText().toString());
            }
        });
    }

    private void check(String entry) {
        pin.setText("");
        if (entry.length() < 4) {
            prompt.setText(R.string.pin_short);
        } else if (type != 0 && !entry.equals(prefs.getString(KEY_PIN_CODE, null))) {
            prompt.setText(R.string.pin_wrong);
        } else if (type == 2) {
            type = 0;
            prompt.setText(R.string.pin_new);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            if (type == 0) {
                editor.putString(KEY_PIN_CODE, entry);
            } else {
                editor.remove(KEY_PIN_CODE);
            }
            // commit writes synchronously, so the caller sees the new value once this activity
            // finishes.
            editor.commit();
            setResult(RESULT_OK);
            finish();
        }
    }
}
