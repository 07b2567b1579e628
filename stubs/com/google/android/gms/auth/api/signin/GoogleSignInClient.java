// Stand-in for Google Play services sign-in: the sign-in intent, sign-out and revoking, see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * Returns nothing here, while Play services returns a Task.
     */
    public void signOut() {
        GoogleSignIn.store(GoogleSignIn.context).edit().remove("email").commit();
    }

    public void revokeAccess() {
        GoogleSignIn.store(GoogleSignIn.context).edit().clear().commit();
    }
}
