package com.platform.devicesync.installer;

/** Aggregates all resource IDs. */
public final class R {

  private R() {}

  public static final class color {

    public static int ic_launcher_background = 2131034207;

    public static int installer_primary = 2131034208;

    public static int installer_secondary = 2131034209;

    public static int installer_text_black = 2131034210;

    public static int installer_text_white = 2131034211;

    private color() {}
  }

  public static final class drawable {

    public static int card_background = 2131165313;

    public static int ic_launcher_foreground = 2131165329;

    private drawable() {}
  }

  public static final class id {

    public static int action_button = 2131230775;

    public static int app_status = 2131230795;

    public static int clear_data_button = 2131230823;

    public static int installer_status = 2131230917;

    public static int progress = 2131231040;

    public static int secondary_button = 2131231074;

    public static int server_info = 2131231078;

    public static int status_text = 2131231107;

    private id() {}
  }

  public static final class layout {

    public static int activity_installer = 2131427356;

    private layout() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {

    public static int app_installed = 2131689500;

    public static int app_name = 2131689501;

    public static int app_not_installed = 2131689502;

    public static int btn_clear_data = 2131689510;

    public static int btn_done = 2131689511;

    public static int btn_grant_permission = 2131689512;

    public static int btn_install = 2131689513;

    public static int btn_next = 2131689514;

    public static int btn_open_app = 2131689515;

    public static int btn_retry = 2131689516;

    public static int clear_data_cancel = 2131689527;

    public static int clear_data_confirm = 2131689528;

    public static int clear_data_fallback = 2131689529;

    public static int clear_data_message = 2131689530;

    public static int clear_data_success = 2131689531;

    public static int clear_data_title = 2131689532;

    public static int desc = 2131689534;

    public static int permission_needed = 2131689648;

    public static int runtime_installed = 2131689649;

    public static int runtime_not_installed = 2131689650;

    public static int status_cancelled = 2131689658;

    public static int status_done = 2131689659;

    public static int status_error = 2131689660;

    public static int status_installing_app = 2131689661;

    public static int status_installing_runtime = 2131689662;

    public static int status_ready = 2131689663;

    public static int title = 2131689664;

    private string() {}
  }

  public static final class style {

    public static int Theme_Installer = 2131755559;

    private style() {}
  }

  public static final class xml {

    public static int file_paths = 2131886080;

    private xml() {}
  }
}
