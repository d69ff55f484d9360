package com.pelraria.hybriddash;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.example.hybriddash.direct";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "direct";

  public static final int VERSION_CODE = 20;

  public static final String VERSION_NAME = "1.3.3";

  public static final int LEMON_PRODUCT_ID = 1426864;

  public static final int LEMON_STORE_ID = 486232;

  public static final String TRIAL_API_URL = "https://licenze.example";

  public static final String TRIAL_PRODUCT = "hybriddash";

  public static final String TRIAL_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAotLvTLK7G8vezSgTRkjhxnpYd61CR7vLV7kCBi1PHCS5MyupIIU5013JM6Zf2QHPKGA4dAfioqsapDGo+LWEHCanEvXmDWvjORNElbIMzWQYsqRepPW44CnqRTVnd9FpcC4BrwDfxq6EnKb6wzDvMbsgHA3+DVXkZXJi3JOPXELcbFM6/L8osKfWdFV/w33wCDabk/2EKIZt748vFg24FumZtEFF+DB5qXwFU+GnMrHb8QRSMM+pC2vUUahI19cU4gJgTBbcuYW5XYsla21BDLxJ4JNvR6urIvXpWZKV6QGSWDcOjRy5GVWSeIakTtJyqMi7aG61utovXddAxktPRhS1IdMGhqh+/NKDOLsILKCFn3YehctOGTEv/V5spESzSEeLNf8Mwi+zftUIdAuNIAcYojTNPG7/l6nNqdEV1b89ag0UDkGkS4D5abP2u3np4ROOj/oPzuzM59pJXeQFpplxGxL3RrOWHPDiHexsqwJj5EllxxzPg/PDdyI23ly3AgMBAAE=";

  public static final boolean ALLOW_SIMULATION = false;

  public static final boolean IS_PRO = false;

  public static final boolean PLAY_BILLING = false;
}
