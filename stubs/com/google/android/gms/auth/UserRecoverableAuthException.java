// Stand-in for Google Play services: named by GoogleAccountCredential, never thrown by the stand-ins.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
}
