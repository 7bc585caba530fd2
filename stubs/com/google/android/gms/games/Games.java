// Stand-in for Google Play Games, which is not served here. The leaderboard screen is the host's
// and is not rebuilt: its Intent names the leaderboard, and a submitted score is only logged. As
// in Play services, the Intent needs a connected client.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
  public static final Object API = new Object();

  public static final class Leaderboards {
    public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
      if (!client.isConnected()) {
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
      }
      return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
          .putExtra("leaderboardId", leaderboardId);
    }

    public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
      // No connection check here, though Play services throws on an unconnected client.
      Log.i("Games", "score " + score + " submitted to leaderboard " + leaderboardId);
    }
  }
}
