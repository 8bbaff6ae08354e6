// Stand-in for the Fyber rewarded video service's AdFormat (kinds of ad); see README, stubs/.
package com.fyber.ads;

public enum AdFormat { REWARDED_VIDEO }
