package com.telletor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
