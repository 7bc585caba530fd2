// Stand-in for Google Mobile Ads' AdRequest, which is not served here. It keeps the test device
// ids it is built with; a device is a test device when its ANDROID_ID is among them.
package com.google.android.gms.ads;

import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {
  private final Set<String> testDevices;

  private AdRequest(Set<String> testDevices) {
    this.testDevices = testDevices;
  }

  public boolean isTestDevice(Context context) {
    // Compares the raw ANDROID_ID, while the Mobile Ads SDK compares a hashed device id.
    return testDevices.contains(
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
  }

  public static final class Builder {
    private final Set<String> testDevices = new HashSet<>();

    public Builder addTestDevice(String deviceId) {
      testDevices.add(deviceId);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(testDevices);
    }
  }
}
