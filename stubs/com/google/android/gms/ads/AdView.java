// Stand-in for Google Mobile Ads' AdView, which is not served here: a plain, empty view that
// shows no ad. Only the members Senso calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
  private String adUnitId;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
    // Overwritten freely here; the SDK's AdView throws on a second set.
    this.adUnitId = adUnitId;
  }

  /** A plain view: the size changes nothing here. */
  public void setAdSize(AdSize adSize) {
  }

  /** No ad server here: the request is only logged. */
  public void loadAd(AdRequest request) {
    Log.i("AdView", "ad request for " + adUnitId + ": no ad shown");
  }
}
