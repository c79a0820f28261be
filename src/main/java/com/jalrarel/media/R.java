package com.jalrarel.media;

/** Resource IDs. */
public final class R {
  private R() {}

  public static final class color {
    public static int bg = 0x7f030002;
    private color() {}
  }

  public static final class drawable {
    public static int banner = 0x7f050002;
    public static int ic_fg = 0x7f050054;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;
    private mipmap() {}
  }

  public static final class style {
    public static int MtkTheme = 0x7f0d0020;
    private style() {}
  }
}
