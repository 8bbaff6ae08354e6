// Stand-in for the Google ad service's AdMobAdapter (names the network whose extras a request carries); see README, stubs/.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
