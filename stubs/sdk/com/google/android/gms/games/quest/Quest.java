// Stand-in for Google Play services' Quest (a quest and its current milestone); see README, stubs/.
package com.google.android.gms.games.quest;

public final class Quest {
  private final String id;
  private final Milestone milestone;

  public Quest(String id, Milestone milestone) {
    this.id = id;
    this.milestone = milestone;
  }

  public String getQuestId() {
    return id;
  }

  public Milestone getCurrentMilestone() {
    return milestone;
  }
}
