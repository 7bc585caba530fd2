// Stand-in for Google Play services' GoogleApiClient, which is not served here. There is no
// sign-in: connect() connects at once and tells every registered ConnectionCallbacks, and
// disconnect() ends the connection.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
  private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
  private boolean connected;

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public void registerConnectionCallbacks(ConnectionCallbacks listener) {
    // A listener added while already connected is not told here, unlike the real client, which
    // calls onConnected at once.
    callbacks.add(listener);
  }

  /** A connection never fails here, so the listener is never called. */
  public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
  }

  public boolean isConnected() {
    return connected;
  }

  public void connect() {
    connected = true;
    for (ConnectionCallbacks callback : callbacks) {
      // Runs inside connect(); the real client connects asynchronously.
      callback.onConnected(null);
    }
  }

  public void disconnect() {
    connected = false;
  }

  public static final class Builder {
    public Builder(Context context) {
    }

    public Builder addApi(Object api) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient();
    }
  }
}
