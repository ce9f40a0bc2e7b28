package jp.solvitix.sossignal;

/** R class for resources */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130837519;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_sos = 2130968605;
    public static int app_logo = 2130968576;
    public static int creator7_logo = 2130968596;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
    public static int ic_launcher_foreground = 2131230721;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class style {
    private style() {}

    public static int Theme_SosSignal = 2131361802;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131492864;
  }
}
