// Stand-in for Google Play services' Milestone (a quest's step and its reward); see README, stubs/.
package com.google.android.gms.games.quest;

public final class Milestone {
  private final String id;
  private final byte[] reward;

  public Milestone(String id, byte[] reward) {
    this.id = id;
    this.reward = reward;
  }

  public String getMilestoneId() {
    return id;
  }

  public byte[] getCompletionRewardData() {
    return reward;
  }
}
