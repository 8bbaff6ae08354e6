// Stand-in for Google Play services' Snapshots (saved games: open, commit, resolve a conflict); see README, stubs/.
package com.google.android.gms.games.snapshot;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public final class Snapshots {
  /** The saved games' bytes by name; empty at start, a run or test may fill it */
  public static final Map<String, byte[]> saved = new HashMap<>();
  /** Set by a run or test: how many opens and resolves from now answer a conflict */
  public static int conflicts;
  /** Set by a run or test: reading a saved game's bytes fails */
  public static boolean unreadable;

  public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
    if (!createIfNotFound && !saved.containsKey(name)) {
      return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null));
    }
    return opened(new Snapshot(name, saved.get(name)));
  }

  public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
    Log.i("GooglePlay", "resolve conflict " + conflictId + " with " + snapshot.name);
    return opened(snapshot);
  }

  private PendingResult<OpenSnapshotResult> opened(Snapshot snapshot) {
    int status = conflicts > 0 ? GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT : GamesStatusCodes.STATUS_OK;
    conflicts = Math.max(0, conflicts - 1);
    return new PendingResult<>(new OpenSnapshotResult(status, snapshot));
  }

  public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
    byte[] data = snapshot.getSnapshotContents().data;
    Log.i("GooglePlay", "commit " + snapshot.name + " (" + change.description + "): " + (data == null ? 0 : data.length) + " bytes");
    saved.put(snapshot.name, data);
    return new PendingResult<>(new CommitSnapshotResult());
  }

  public static final class OpenSnapshotResult extends Result {
    private final Snapshot snapshot;

    OpenSnapshotResult(int status, Snapshot snapshot) {
      super(status);
      this.snapshot = snapshot;
    }

    public Snapshot getSnapshot() {
      return snapshot;
    }

    public String getConflictId() {
      return "conflict-" + snapshot.name;
    }
  }

  public static final class CommitSnapshotResult extends Result {
    CommitSnapshotResult() {
      super(GamesStatusCodes.STATUS_OK);
    }
  }
}
