// Stand-in for Google Play services' UserRecoverableNotifiedException (the user was notified to allow a token); see README, stubs/.
package com.google.android.gms.auth;

public class UserRecoverableNotifiedException extends GoogleAuthException {}
