package app.valbevo;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int call_bg = 0x7f040001;

    public static int chat247 = 0x7f040002;

    public static int chat_bg = 0x7f040003;

    public static int companion_avatar = 0x7f040004;

    public static int free_user = 0x7f040005;

    public static int hero = 0x7f040006;

    public static int lapsed_user = 0x7f04000d;

    public static int lock = 0x7f04000e;

    public static int ob1 = 0x7f04001c;

    public static int ob2 = 0x7f04001d;

    public static int ob3 = 0x7f04001e;

    public static int placeholder = 0x7f04001f;

    public static int plan_active = 0x7f040020;

    public static int social_proof = 0x7f040021;

    public static int stars = 0x7f040022;

    public static int subscription = 0x7f040023;

    public static int trial_bg = 0x7f040024;

    public static int vx_crown = 0x7f040025;

    public static int vx_delete = 0x7f040026;

    public static int vx_ic_arrow_back = 0x7f040027;

    public static int vx_ic_arrow_down = 0x7f040028;

    public static int vx_ic_arrow_forward = 0x7f040029;

    public static int vx_ic_benefit = 0x7f04002a;

    public static int vx_ic_call = 0x7f04002b;

    public static int vx_ic_check_circle = 0x7f04002c;

    public static int vx_ic_close_update = 0x7f04002d;

    public static int vx_ic_contact = 0x7f04002e;

    public static int vx_ic_copy = 0x7f04002f;

    public static int vx_ic_cross = 0x7f040030;

    public static int vx_ic_disappearing_icon = 0x7f040031;

    public static int vx_ic_download = 0x7f040032;

    public static int vx_ic_download_invoice = 0x7f040033;

    public static int vx_ic_downloaded = 0x7f040034;

    public static int vx_ic_emoji = 0x7f040035;

    public static int vx_ic_error_image = 0x7f040036;

    public static int vx_ic_keyboard_next = 0x7f040037;

    public static int vx_ic_lock = 0x7f040038;

    public static int vx_ic_magic = 0x7f040039;

    public static int vx_ic_mic = 0x7f04003a;

    public static int vx_ic_pause_outline = 0x7f04003b;

    public static int vx_ic_plan = 0x7f04003c;

    public static int vx_ic_privacy = 0x7f04003d;

    public static int vx_ic_qr_code_new = 0x7f04003e;

    public static int vx_ic_refresh = 0x7f04003f;

    public static int vx_ic_sent = 0x7f040040;

    public static int vx_ic_share = 0x7f040041;

    public static int vx_ic_share_qr = 0x7f040042;

    public static int vx_ic_term_and_condition = 0x7f040043;

    public static int vx_logout = 0x7f040044;

    public static int vx_more = 0x7f040045;

    public static int vx_pause = 0x7f040046;

    public static int vx_play = 0x7f040047;

    public static int vx_transaction_failure = 0x7f040048;

    public static int vx_transaction_pending = 0x7f040049;

    public static int vx_transaction_success = 0x7f04004a;

    public static int vx_upi_logo = 0x7f04004b;

    public static int vx_user = 0x7f04004c;
  }

  public static final class font {
    private font() {
    }

    public static int figtree_italic = 0x7f050000;

    public static int figtree_medium = 0x7f050001;

    public static int figtree_regular = 0x7f050002;

    public static int figtree_semibold = 0x7f050003;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_ValbeVo = 0x7f0a000a;
  }
}
