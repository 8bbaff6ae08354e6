// Stand-in for Google Play services' GoogleApiClient (the connection to the services); see README, stubs/.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
  /** Set by a run or test to make connects fail (refused, or resolvable); null connects */
  public static ConnectionResult failure;
  private final ConnectionCallbacks callbacks;
  private final OnConnectionFailedListener failed;
  private final Set<Api> apis;
  private boolean active;

  GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failed, Set<Api> apis) {
    this.callbacks = callbacks;
    this.failed = failed;
    this.apis = apis;
  }

  /** Whether the client was built with the service */
  public boolean hasConnectedApi(Api api) {
    // True for any service the client was built with, connected or not, unlike Play services,
    // which answers true only while connected.
    return apis.contains(api);
  }

  public void connect() {
    active = true;
    final ConnectionResult result = failure;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (!active) {
        return;
      }
      if (result == null) {
        callbacks.onConnected(null);
      } else {
        failed.onConnectionFailed(result);
      }
    });
  }

  public void reconnect() {
    connect();
  }

  public void disconnect() {
    active = false;
  }

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public static final class Builder {
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failed;
    private final Set<Api> apis = new HashSet<>();

    public Builder(Context context) {}

    public Builder addApi(Api api) {
      apis.add(api);
      return this;
    }

    public Builder addScope(Scope scope) {
      // The scope is dropped in this stub, so no consent is asked for it.
      return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
      this.callbacks = callbacks;
      return this;
    }

    public Builder addOnConnectionFailedListener(OnConnectionFailedListener failed) {
      this.failed = failed;
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(callbacks, failed, apis);
    }
  }
}
