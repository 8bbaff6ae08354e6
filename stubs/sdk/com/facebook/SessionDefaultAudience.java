// Stand-in for the Facebook SDK's SessionDefaultAudience (sign-in service); see README, stubs/.
package com.facebook;

public enum SessionDefaultAudience { FRIENDS }
