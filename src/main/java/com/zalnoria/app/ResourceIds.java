/*
 * Holds integer resource identifiers grouped by resource type in nested classes, so code can name
 * colors, drawables, mipmaps, raw files, strings, styles and XML files by field instead of by
 * literal number. The outer class and every nested class are final with a private constructor, so
 * none can be instantiated; they serve only as namespaces for static fields.
 */
package com.zalnoria.app;

public final class ResourceIds {
  private ResourceIds() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050044;
    public static int zalnoria_bg = 0x7f05005c;
    private color() {}
  }

  public static final class drawable {
    /**
     * Same field name as color.ic_launcher_background but a different identifier; the nested class
     * used decides which resource is meant.
     */
    public static int ic_launcher_background = 0x7f070073;
    public static int ic_splash_mark = 0x7f070077;
    public static int ic_stat_zalnoria = 0x7f070078;
    public static int splash = 0x7f0700d2;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 0x7f0d0000;
    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001e;
    public static int app_url = 0x7f0e001f;
    public static int host_name = 0x7f0e0058;
    public static int playback_channel_name = 0x7f0e005f;
    private string() {}
  }

  public static final class style {
    public static int Theme_Zalnoria = 0x7f0f0110;
    public static int Theme_Zalnoria_Launcher = 0x7f0f0111;
    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f110000;
    public static int data_extraction_rules = 0x7f110001;
    public static int file_paths = 0x7f110002;
    public static int network_security_config = 0x7f110004;
    private xml() {}
  }
}
