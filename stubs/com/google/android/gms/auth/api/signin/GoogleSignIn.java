// Stand-in for Google Play services sign-in (not served by Maven Central): keeps the signed-in
// account's email and granted scopes in a SharedPreferences file; the host answers the sign-in intent.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {

    static final int SIGN_IN_CANCELLED = 12501;
    // The application's context, kept by getClient: the sign-in result brings none.
    static Context context;

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", 0);
    }

    /**
     * The options are ignored in this stub.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        GoogleSignIn.context = context.getApplicationContext();
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = store(context);
        String email = store.getString("email", null);
        return email == null ? null : new GoogleSignInAccount(email, store.getStringSet("scopes", new HashSet<String>()));
    }

    // The sign-in result carries the chosen account's name; without one the sign-in was cancelled.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(final Intent data) {
        return Tasks.call(Runnable::run, () -> {
            String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email == null) {
                throw new ApiException(SIGN_IN_CANCELLED);
            }
            store(context).edit().putString("email", email).commit();
            return getLastSignedInAccount(context);
        });
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) {
            return false;
        }
        for (Scope scope : scopes) {
            if (!account.scopes.contains(scope.getScopeUri())) {
                return false;
            }
        }
        return true;
    }

    // Grants the scopes, then starts the consent screen so that its result reaches the activity.
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        Set<String> granted = new HashSet<>(store(activity).getStringSet("scopes", new HashSet<String>()));
        for (Scope scope : scopes) {
            granted.add(scope.getScopeUri());
        }
        store(activity).edit().putStringSet("scopes", granted).commit();
        activity.startActivityForResult(new Intent("com.google.android.gms.auth.CONSENT"), requestCode);
    }
}
