// Stand-in for Google Mobile Ads' AdSize, which is not served here. Only the size Senso uses.
package com.google.android.gms.ads;

public final class AdSize {
  /**
   * Carries no dimensions, unlike the SDK's.
   */
  public static final AdSize SMART_BANNER = new AdSize();

  private AdSize() {
  }
}
