package com.eltefen.zh;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
