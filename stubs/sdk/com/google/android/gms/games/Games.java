// Stand-in for Google Play services' Games (leaderboards, achievements, events, quests, saved games); see README, stubs/.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
  public static final Api API = new Api();
  public static final Scope SCOPE_GAMES = new Scope();
  public static final Quests Quests = new Quests();
  public static final Snapshots Snapshots = new Snapshots();

  public static final class Leaderboards {
    public static void submitScore(GoogleApiClient client, String leaderboard, long score) {
      // Only logged in this stub: nothing is kept, so scores, unlocks, steps and events never
      // reach a leaderboard or achievement screen, unlike Play services, which sends them to its
      // server.
      Log.i("GooglePlay", "score " + score + " to " + leaderboard);
    }

    public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
      return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboard) {
      return getAllLeaderboardsIntent(client).putExtra("leaderboard", leaderboard);
    }
  }

  public static final class Achievements {
    public static void unlock(GoogleApiClient client, String achievement) {
      Log.i("GooglePlay", "unlock " + achievement);
    }

    public static void increment(GoogleApiClient client, String achievement, int steps) {
      Log.i("GooglePlay", "increment " + achievement + " by " + steps);
    }

    public static void setStepsImmediate(GoogleApiClient client, String achievement, int steps) {
      Log.i("GooglePlay", "set " + achievement + " to " + steps + " steps");
    }

    public static Intent getAchievementsIntent(GoogleApiClient client) {
      return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }
  }

  public static final class Events {
    public static void increment(GoogleApiClient client, String event, int amount) {
      Log.i("GooglePlay", "event " + event + " +" + amount);
    }
  }
}
