// Stand-in for Google Play services' Scope (an access scope a client asks for); see README, stubs/.
package com.google.android.gms.common.api;

public final class Scope {}
