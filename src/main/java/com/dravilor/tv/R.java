package com.dravilor.tv;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int banner = 0x7f050001;
    public static int ic_gear = 0x7f050059;
    public static int logo = 0x7f05005a;
    public static int waves = 0x7f050068;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0d0000;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f0f0000;
  }
}
