// Stand-in for Google Play services' AppStateManager (the old cloud save slots); see README, stubs/.
package com.google.android.gms.appstate;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.Map;

public final class AppStateManager {
  public static final Api API = new Api();
  public static final Scope SCOPE_APP_STATE = new Scope();
  /** The saved slots by key; empty at start, a run or test may fill them */
  public static final Map<Integer, byte[]> slots = new HashMap<>();
  /** Set by a run or test: the server copy a load of a saved slot conflicts with, until resolved */
  public static byte[] conflict;

  public static PendingResult<StateResult> load(GoogleApiClient client, int key) {
    byte[] local = slots.get(key);
    // A key with no slot succeeds with null local data in this stub, where the service reports a
    // not-found status.
    return new PendingResult<>(new StateResult(key, local, local == null ? null : conflict));
  }

  public static PendingResult<StateResult> resolve(GoogleApiClient client, int key, String resolvedVersion, byte[] data) {
    Log.i("GooglePlay", "AppState resolve slot " + key + " version " + resolvedVersion + ": " + data.length + " bytes");
    slots.put(key, data);
    conflict = null;
    return new PendingResult<>(new StateResult(key, data, null));
  }

  public interface StateLoadedResult {
    com.google.android.gms.common.api.Status getStatus();

    int getStateKey();

    byte[] getLocalData();
  }

  public interface StateConflictResult {
    int getStateKey();

    String getResolvedVersion();

    byte[] getLocalData();

    byte[] getServerData();
  }

  public static final class StateResult extends Result implements StateLoadedResult, StateConflictResult {
    private final int key;
    private final byte[] local;
    private final byte[] server;

    StateResult(int key, byte[] local, byte[] server) {
      super(CommonStatusCodes.SUCCESS);
      this.key = key;
      this.local = local;
      this.server = server;
    }

    public StateLoadedResult getLoadedResult() {
      return server == null ? this : null;
    }

    public StateConflictResult getConflictResult() {
      return server == null ? null : this;
    }

    public int getStateKey() {
      return key;
    }

    public String getResolvedVersion() {
      // Always the fixed text "server" in this stub, where the service gives the version of the
      // conflicting server copy.
      return "server";
    }

    public byte[] getLocalData() {
      return local;
    }

    public byte[] getServerData() {
      return server;
    }
  }
}
