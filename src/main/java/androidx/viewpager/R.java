package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 0x7f040003;
    public static int font = 0x7f04001a;
    public static int fontProviderAuthority = 0x7f04001b;
    public static int fontProviderCerts = 0x7f04001c;
    public static int fontProviderFetchStrategy = 0x7f04001e;
    public static int fontProviderFetchTimeout = 0x7f04001f;
    public static int fontProviderPackage = 0x7f040020;
    public static int fontProviderQuery = 0x7f040021;
    public static int fontStyle = 0x7f040023;
    public static int fontVariationSettings = 0x7f040024;
    public static int fontWeight = 0x7f040025;
    public static int ttcIndex = 0x7f040049;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 0x7f060008;
    public static int notification_icon_bg_color = 0x7f060009;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 0x7f070000;
    public static int compat_button_inset_vertical_material = 0x7f070001;
    public static int compat_button_padding_horizontal_material = 0x7f070002;
    public static int compat_button_padding_vertical_material = 0x7f070003;
    public static int compat_control_corner_material = 0x7f070004;
    public static int compat_notification_large_icon_max_height = 0x7f070005;
    public static int compat_notification_large_icon_max_width = 0x7f070006;
    public static int notification_action_icon_size = 0x7f070007;
    public static int notification_action_text_size = 0x7f070008;
    public static int notification_big_circle_margin = 0x7f070009;
    public static int notification_content_margin_start = 0x7f07000a;
    public static int notification_large_icon_height = 0x7f07000b;
    public static int notification_large_icon_width = 0x7f07000c;
    public static int notification_main_column_padding_top = 0x7f07000d;
    public static int notification_media_narrow_margin = 0x7f07000e;
    public static int notification_right_icon_size = 0x7f07000f;
    public static int notification_right_side_padding_top = 0x7f070010;
    public static int notification_small_icon_background_padding = 0x7f070011;
    public static int notification_small_icon_size_as_large = 0x7f070012;
    public static int notification_subtext_size = 0x7f070013;
    public static int notification_top_pad = 0x7f070014;
    public static int notification_top_pad_large_text = 0x7f070015;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 0x7f08001b;
    public static int notification_bg = 0x7f08001c;
    public static int notification_bg_low = 0x7f08001d;
    public static int notification_bg_low_normal = 0x7f08001e;
    public static int notification_bg_low_pressed = 0x7f08001f;
    public static int notification_bg_normal = 0x7f080020;
    public static int notification_bg_normal_pressed = 0x7f080021;
    public static int notification_icon_background = 0x7f080022;
    public static int notification_template_icon_bg = 0x7f080024;
    public static int notification_template_icon_low_bg = 0x7f080025;
    public static int notification_tile_bg = 0x7f080026;
    public static int notify_panel_notification_icon_bg = 0x7f080027;

    private drawable() {}
  }

  public static final class id {
    public static int action_container = 0x7f0a0022;
    public static int action_divider = 0x7f0a0023;
    public static int action_image = 0x7f0a0024;
    public static int action_text = 0x7f0a0025;
    public static int actions = 0x7f0a0026;
    public static int async = 0x7f0a002e;
    public static int blocking = 0x7f0a0030;
    public static int chronometer = 0x7f0a0033;
    public static int forever = 0x7f0a003c;
    public static int icon = 0x7f0a0041;
    public static int icon_group = 0x7f0a0042;
    public static int info = 0x7f0a0043;
    public static int italic = 0x7f0a0046;
    public static int line1 = 0x7f0a0048;
    public static int line3 = 0x7f0a0049;
    public static int normal = 0x7f0a0050;
    public static int notification_background = 0x7f0a0051;
    public static int notification_main_column = 0x7f0a0052;
    public static int notification_main_column_container = 0x7f0a0053;
    public static int right_icon = 0x7f0a0056;
    public static int right_side = 0x7f0a0057;
    public static int tag_transition_group = 0x7f0a0067;
    public static int tag_unhandled_key_event_manager = 0x7f0a0068;
    public static int tag_unhandled_key_listeners = 0x7f0a0069;
    public static int text = 0x7f0a006b;
    public static int text2 = 0x7f0a006c;
    public static int time = 0x7f0a006d;
    public static int title = 0x7f0a006e;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f0b0007;

    private integer() {}
  }

  public static final class layout {
    public static int notification_action = 0x7f0c0003;
    public static int notification_action_tombstone = 0x7f0c0004;
    public static int notification_template_custom_big = 0x7f0c000b;
    public static int notification_template_icon_group = 0x7f0c000c;
    public static int notification_template_part_chronometer = 0x7f0c0010;
    public static int notification_template_part_time = 0x7f0c0011;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 0x7f0e0248;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 0x7f0f0004;
    public static int TextAppearance_Compat_Notification_Info = 0x7f0f0005;
    public static int TextAppearance_Compat_Notification_Line2 = 0x7f0f0007;
    public static int TextAppearance_Compat_Notification_Time = 0x7f0f000a;
    public static int TextAppearance_Compat_Notification_Title = 0x7f0f000c;
    public static int Widget_Compat_NotificationActionContainer = 0x7f0f000f;
    public static int Widget_Compat_NotificationActionText = 0x7f0f0010;

    private style() {}
  }

  public static final class styleable {
    public static int[] ColorStateListItem = { 0x010101a5, 0x0101031f, 0x01010647,
        0x7f040003, 0x7f040028 };

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = { 0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e,
        0x7f04001f, 0x7f040020, 0x7f040021, 0x7f040022 };

    public static int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
        0x01010570, 0x7f04001a, 0x7f040023, 0x7f040024, 0x7f040025, 0x7f040049 };

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int[] GradientColor = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
        0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512,
        0x01010513 };

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] GradientColorItem = { 0x010101a5, 0x01010514 };

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    private styleable() {}
  }
}
