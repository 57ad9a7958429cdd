package com.melnelia.finova.customerapp;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.melnelia.irep.customerapp";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "irepProd";
  public static final String FLAVOR_app = "irep";
  public static final String FLAVOR_env = "prod";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0.0";
  public static final String BASE_URL = "https://portal.example/?app_id=customer_access_point&client_id=irep";
  public static final String SPLASH_SCREEN = "activity_splash_sg";
  // Flavor: irep
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final Boolean CAN_TAKE_SCREENSHOT = true;
  public static final Boolean REQUIRED_TIME_IN_URL = false;
  public static final String ADJUST_ENVIRONMENT = "sandbox";
  public static final String ADJUST_APP_TOKEN = "";
  public static final String ADJUST_LOGIN_EVENT_TOKEN = "";
  public static final boolean ENABLE_ADJUST_SDK = false;
  // Credeau Configuration
  public static final String CREDEAU_SERVER_URL = "";
  public static final String CREDEAU_AUTH_TOKEN = "";
  public static final String CREDEAU_CLIENT_ID = "";
  public static final String SYSTEM_EVENT_CLIENT = "";
  public static final boolean ENABLE_CREDEAU_SDK = false;
}
