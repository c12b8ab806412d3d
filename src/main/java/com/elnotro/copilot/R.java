package com.elnotro.copilot;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int target_packages=0x7f030000;
  }

  public static final class color {
    private color() {}

    public static int card_bg=0x7f06002f;

    public static int ic_launcher_background=0x7f060045;

    public static int semaphore_green=0x7f060062;

    public static int semaphore_red=0x7f060063;

    public static int semaphore_yellow=0x7f060064;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground=0x7f080072;

    public static int ic_stat_offer=0x7f080076;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int a11y_hint=0x7f0f0000;

    public static int a11y_service_desc=0x7f0f0001;

    public static int a11y_service_label=0x7f0f0002;

    public static int a11y_service_summary=0x7f0f0003;

    public static int account_code=0x7f0f001f;

    public static int account_expires=0x7f0f0020;

    public static int account_free=0x7f0f0021;

    public static int account_identifier=0x7f0f0022;

    public static int account_plan=0x7f0f0023;

    public static int account_premium=0x7f0f0024;

    public static int account_title=0x7f0f0025;

    public static int app_name=0x7f0f0029;

    public static int bad_hr=0x7f0f002b;

    public static int bad_km=0x7f0f002c;

    public static int bg_dark=0x7f0f002d;

    public static int bg_light=0x7f0f002e;

    public static int bg_semaphore=0x7f0f002f;

    public static int btn_activate_license=0x7f0f0030;

    public static int btn_enable_a11y=0x7f0f0031;

    public static int btn_login=0x7f0f0032;

    public static int btn_logout=0x7f0f0033;

    public static int btn_refresh=0x7f0f0034;

    public static int btn_send_code=0x7f0f0035;

    public static int card_background=0x7f0f003d;

    public static int card_center=0x7f0f003e;

    public static int card_duration=0x7f0f003f;

    public static int card_font=0x7f0f0040;

    public static int card_left=0x7f0f0041;

    public static int card_metrics=0x7f0f0042;

    public static int card_notify_text=0x7f0f0043;

    public static int card_notify_voice=0x7f0f0044;

    public static int card_opacity=0x7f0f0045;

    public static int card_position=0x7f0f0046;

    public static int card_preview=0x7f0f0047;

    public static int card_right=0x7f0f0048;

    public static int card_scheme=0x7f0f0049;

    public static int card_screenshot=0x7f0f004a;

    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f0f004d;

    public static int com_google_firebase_crashlytics_version_control_info=0x7f0f004e;

    public static int computed_cost=0x7f0f0061;

    public static int cost_km_market=0x7f0f0063;

    public static int debug_log_hide=0x7f0f0064;

    public static int debug_log_show=0x7f0f0065;

    public static int debug_log_title=0x7f0f0066;

    public static int dev_code_hint=0x7f0f0069;

    public static int fcm_channel=0x7f0f006e;

    public static int fuel_price=0x7f0f0070;

    public static int fuel_type=0x7f0f0071;

    public static int gcm_defaultSenderId=0x7f0f0072;

    public static int good_hr=0x7f0f0073;

    public static int good_km=0x7f0f0074;

    public static int google_api_key=0x7f0f0075;

    public static int google_app_id=0x7f0f0076;

    public static int google_crash_reporting_api_key=0x7f0f0077;

    public static int google_storage_bucket=0x7f0f0078;

    public static int home_avg_km=0x7f0f0079;

    public static int home_title=0x7f0f007a;

    public static int home_today=0x7f0f007b;

    public static int km_per_unit=0x7f0f007e;

    public static int license_activated=0x7f0f007f;

    public static int license_code=0x7f0f0080;

    public static int manual_cost=0x7f0f00c3;

    public static int market_auto=0x7f0f00c4;

    public static int market_label=0x7f0f00c5;

    public static int metric_notaPax=0x7f0f00c7;

    public static int metric_profit=0x7f0f00c8;

    public static int metric_profitPct=0x7f0f00c9;

    public static int metric_profitPerHr=0x7f0f00ca;

    public static int metric_valorHr=0x7f0f00cb;

    public static int metric_valorKm=0x7f0f00cc;

    public static int metric_valorMin=0x7f0f00cd;

    public static int monthly_fixed=0x7f0f00ce;

    public static int monthly_km=0x7f0f00cf;

    public static int nav_card=0x7f0f00d0;

    public static int nav_conta=0x7f0f00d1;

    public static int nav_home=0x7f0f00d2;

    public static int nav_offers=0x7f0f00d3;

    public static int nav_vehicle=0x7f0f00d4;

    public static int notif_channel=0x7f0f00d7;

    public static int ob_btn_allow=0x7f0f00d8;

    public static int ob_btn_done=0x7f0f00d9;

    public static int ob_btn_open=0x7f0f00da;

    public static int ob_restricted_short=0x7f0f00db;

    public static int ob_step_a11y=0x7f0f00dc;

    public static int ob_step_a11y_desc=0x7f0f00dd;

    public static int ob_step_autostart=0x7f0f00de;

    public static int ob_step_autostart_desc=0x7f0f00df;

    public static int ob_step_battery=0x7f0f00e0;

    public static int ob_step_battery_desc=0x7f0f00e1;

    public static int ob_step_notif=0x7f0f00e2;

    public static int ob_step_notif_desc=0x7f0f00e3;

    public static int ob_subtitle=0x7f0f00e4;

    public static int ob_title=0x7f0f00e5;

    public static int offers_confidence=0x7f0f00e6;

    public static int offers_empty=0x7f0f00e7;

    public static int offers_title=0x7f0f00e8;

    public static int project_id=0x7f0f00e9;

    public static int restricted_hint=0x7f0f00ec;

    public static int review_permissions=0x7f0f00ed;

    public static int server_title=0x7f0f00f0;

    public static int server_url_hint=0x7f0f00f1;

    public static int status_service_off=0x7f0f00f7;

    public static int status_service_on=0x7f0f00f8;

    public static int sync_now=0x7f0f00fa;

    public static int thresholds_title=0x7f0f00fd;

    public static int trial_days_left=0x7f0f0100;

    public static int trial_expired_banner=0x7f0f0101;

    public static int use_computed=0x7f0f0102;

    public static int vehicle_profile=0x7f0f0103;
  }

  public static final class style {
    private style() {}

    public static int Theme_Elnotro=0x7f100110;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config=0x7f120000;
  }
}
