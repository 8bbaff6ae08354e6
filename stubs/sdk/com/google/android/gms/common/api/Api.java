// Stand-in for Google Play services' Api (a service a client is built with); see README, stubs/.
package com.google.android.gms.common.api;

public final class Api {}
