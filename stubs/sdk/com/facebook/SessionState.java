// Stand-in for the Facebook SDK's SessionState (sign-in service); see README, stubs/.
package com.facebook;

public enum SessionState { OPENING, OPENED, CLOSED }
