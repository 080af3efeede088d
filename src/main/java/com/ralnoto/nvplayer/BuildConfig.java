package com.ralnoto.nvplayer;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
