package com.fenrefen.uax;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;

    public static int custom_url_scheme = 2131755076;

    public static int gcm_defaultSenderId = 2131755087;

    public static int google_api_key = 2131755088;

    public static int google_app_id = 2131755089;

    public static int google_crash_reporting_api_key = 2131755090;

    public static int google_storage_bucket = 2131755091;

    public static int package_name = 2131755204;

    public static int project_id = 2131755210;

    public static int title_activity_main = 2131755223;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034227;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165359;

    public static int ic_launcher_foreground = 2131165360;

    public static int splash = 2131165447;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427359;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558401;

    public static int ic_launcher_foreground = 2131558402;

    public static int ic_launcher_round = 2131558403;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820555;

    public static int AppTheme_NoActionBar = 2131820556;

    public static int AppTheme_NoActionBarLaunch = 2131820557;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131951616;

    public static int file_paths = 2131951617;
  }
}
