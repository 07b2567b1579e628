// Stand-in for Google Play services' token source, called by GoogleAccountCredential: each account
// gets a token of its own, which the Drive server stand-in (drivestub) reads as that account's drive.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

    /**
     * Unlike Play services, this stub fetches no token, and scope and context are ignored.
     */
    public static String getToken(Context context, String accountName, String scope) {
        return "token-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
