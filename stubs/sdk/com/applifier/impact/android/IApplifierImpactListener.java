// Stand-in for the Applifier video ad service's IApplifierImpactListener (its callbacks); see README, stubs/.
package com.applifier.impact.android;

public interface IApplifierImpactListener {
  void onImpactOpen();
  void onImpactClose();
  void onVideoStarted();
  void onVideoCompleted(String rewardItemKey, boolean skipped);
  void onCampaignsAvailable();
  void onCampaignsFetchFailed();
}
