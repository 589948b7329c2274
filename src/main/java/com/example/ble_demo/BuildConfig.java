package com.example.ble_demo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.blink.bsm121b";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.11";
  public static final int VERSION_CODE = 12;
  public static final String BLE_PROTOCOL_VERSION = "0.1.7";
}
