// Stand-in for Google Play services' GoogleAuthException (a token request refused); see README, stubs/.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {}
