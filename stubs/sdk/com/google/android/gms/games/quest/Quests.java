// Stand-in for Google Play services' Quests (quest updates, claims, the quests screen); see README, stubs/.
package com.google.android.gms.games.quest;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Quests {
  public static final int[] SELECT_ALL_QUESTS = {};
  /** The registered listener; a run or test completes a quest through it */
  public static QuestUpdateListener listener;

  public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener questListener) {
    listener = questListener;
  }

  public void unregisterQuestUpdateListener(GoogleApiClient client) {
    listener = null;
  }

  public void claim(GoogleApiClient client, String quest, String milestone) {
    Log.i("GooglePlay", "claim quest " + quest + " milestone " + milestone);
  }

  public Intent getQuestsIntent(GoogleApiClient client, int[] selectors) {
    return new Intent("com.google.android.gms.games.SHOW_QUESTS");
  }
}
