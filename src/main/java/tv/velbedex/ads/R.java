package tv.velbedex.ads;

public final class R {
	public static final class color {
		public static final int common_google_signin_btn_text_dark = 0x7f0c00e7;
		public static final int common_google_signin_btn_text_dark_default = 0x7f0c0039;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f0c003a;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f0c003b;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f0c003c;
		public static final int common_google_signin_btn_text_light = 0x7f0c00e8;
		public static final int common_google_signin_btn_text_light_default = 0x7f0c003d;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f0c003e;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0c003f;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f0c0040;
		public static final int common_google_signin_btn_tint = 0x7f0c00e9;
		public static final int exo_edit_mode_background_color = 0x7f0c004f;
	}

	public static final class dimen {
		public static final int exo_media_button_height = 0x7f09009f;
		public static final int exo_media_button_width = 0x7f0900a0;
	}

	public static final class drawable {
		public static final int common_full_open_on_phone = 0x7f020081;
		public static final int common_google_signin_btn_icon_dark = 0x7f020082;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f020083;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f020084;
		public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f020085;
		public static final int common_google_signin_btn_icon_disabled = 0x7f020086;
		public static final int common_google_signin_btn_icon_light = 0x7f020087;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f020088;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f020089;
		public static final int common_google_signin_btn_icon_light_normal_background = 0x7f02008a;
		public static final int common_google_signin_btn_text_dark = 0x7f02008b;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f02008c;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f02008d;
		public static final int common_google_signin_btn_text_dark_normal_background = 0x7f02008e;
		public static final int common_google_signin_btn_text_disabled = 0x7f02008f;
		public static final int common_google_signin_btn_text_light = 0x7f020090;
		public static final int common_google_signin_btn_text_light_focused = 0x7f020091;
		public static final int common_google_signin_btn_text_light_normal = 0x7f020092;
		public static final int common_google_signin_btn_text_light_normal_background = 0x7f020093;
		public static final int exo_controls_fastforward = 0x7f02009c;
		public static final int exo_controls_next = 0x7f02009d;
		public static final int exo_controls_pause = 0x7f02009e;
		public static final int exo_controls_play = 0x7f02009f;
		public static final int exo_controls_previous = 0x7f0200a0;
		public static final int exo_controls_repeat_all = 0x7f0200a1;
		public static final int exo_controls_repeat_off = 0x7f0200a2;
		public static final int exo_controls_repeat_one = 0x7f0200a3;
		public static final int exo_controls_rewind = 0x7f0200a4;
		public static final int exo_edit_mode_logo = 0x7f0200a5;
		public static final int googleg_disabled_color_18 = 0x7f0200b7;
		public static final int googleg_standard_color_18 = 0x7f0200b8;
	}

	public static final class id {
		public static final int adjust_height = 0x7f0e006a;
		public static final int adjust_width = 0x7f0e006b;
		public static final int all = 0x7f0e0032;
		public static final int auto = 0x7f0e0051;
		public static final int custom_logo = 0x7f0e0177;
		public static final int dark = 0x7f0e007a;
		public static final int exo_artwork = 0x7f0e0005;
		public static final int exo_content_frame = 0x7f0e0006;
		public static final int exo_controller = 0x7f0e0007;
		public static final int exo_controller_placeholder = 0x7f0e0008;
		public static final int exo_duration = 0x7f0e0009;
		public static final int exo_ffwd = 0x7f0e000a;
		public static final int exo_next = 0x7f0e000b;
		public static final int exo_overlay = 0x7f0e000c;
		public static final int exo_pause = 0x7f0e000d;
		public static final int exo_play = 0x7f0e000e;
		public static final int exo_position = 0x7f0e000f;
		public static final int exo_prev = 0x7f0e0010;
		public static final int exo_progress = 0x7f0e0011;
		public static final int exo_repeat_toggle = 0x7f0e0012;
		public static final int exo_rew = 0x7f0e0013;
		public static final int exo_shutter = 0x7f0e0014;
		public static final int exo_subtitles = 0x7f0e0015;
		public static final int fill = 0x7f0e0035;
		public static final int fit = 0x7f0e0036;
		public static final int fixed_height = 0x7f0e0037;
		public static final int fixed_width = 0x7f0e0038;
		public static final int icon_only = 0x7f0e0077;
		public static final int light = 0x7f0e007b;
		public static final int logo_layout = 0x7f0e0176;
		public static final int none = 0x7f0e0033;
		public static final int one = 0x7f0e0034;
		public static final int player_surface = 0x7f0e0175;
		public static final int standard = 0x7f0e0078;
		public static final int surface_view = 0x7f0e0039;
		public static final int texture_view = 0x7f0e003a;
		public static final int wide = 0x7f0e0079;
	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f0b000c;
	}

	public static final class layout {
		public static final int exo_playback_control_view = 0x7f03004d;
		public static final int exo_simple_player_view = 0x7f03004e;
		public static final int playerview = 0x7f030080;

	}

	public static final class raw {
		public static final int ad_gtm_kchpw2_v10 = 0x7f070000;
	}

	public static final class string {
		public static final int app_name = 0x7f08003b;
		public static final int common_google_play_services_enable_button = 0x7f080013;
		public static final int common_google_play_services_enable_text = 0x7f080014;
		public static final int common_google_play_services_enable_title = 0x7f080015;
		public static final int common_google_play_services_install_button = 0x7f080016;
		public static final int common_google_play_services_install_text = 0x7f080017;
		public static final int common_google_play_services_install_title = 0x7f080018;
		public static final int common_google_play_services_notification_ticker = 0x7f080019;
		public static final int common_google_play_services_unknown_issue = 0x7f08001a;
		public static final int common_google_play_services_unsupported_text = 0x7f08001b;
		public static final int common_google_play_services_update_button = 0x7f08001c;
		public static final int common_google_play_services_update_text = 0x7f08001d;
		public static final int common_google_play_services_update_title = 0x7f08001e;
		public static final int common_google_play_services_updating_text = 0x7f08001f;
		public static final int common_google_play_services_wear_update_text = 0x7f080020;
		public static final int common_open_on_phone = 0x7f080021;
		public static final int common_signin_button_text = 0x7f080022;
		public static final int common_signin_button_text_long = 0x7f080023;
		public static final int exo_controls_fastforward_description = 0x7f080024;
		public static final int exo_controls_next_description = 0x7f080025;
		public static final int exo_controls_pause_description = 0x7f080026;
		public static final int exo_controls_play_description = 0x7f080027;
		public static final int exo_controls_previous_description = 0x7f080028;
		public static final int exo_controls_repeat_all_description = 0x7f080029;
		public static final int exo_controls_repeat_off_description = 0x7f08002a;
		public static final int exo_controls_repeat_one_description = 0x7f08002b;
		public static final int exo_controls_rewind_description = 0x7f08002c;
		public static final int exo_controls_stop_description = 0x7f08002d;
		public static final int logo_custom_content_description = 0x7f0801be;
		public static final int s1 = 0x7f08002f;
		public static final int s2 = 0x7f080030;
		public static final int s3 = 0x7f080031;
		public static final int s4 = 0x7f080032;
		public static final int s5 = 0x7f080033;
		public static final int s6 = 0x7f080034;
	}

	public static final class style {
		public static final int ExoMediaButton = 0x7f0a004a;
		public static final int ExoMediaButton_FastForward = 0x7f0a011d;
		public static final int ExoMediaButton_Next = 0x7f0a011e;
		public static final int ExoMediaButton_Pause = 0x7f0a011f;
		public static final int ExoMediaButton_Play = 0x7f0a0120;
		public static final int ExoMediaButton_Previous = 0x7f0a0121;
		public static final int ExoMediaButton_Rewind = 0x7f0a0122;
		public static final int Theme_IAPTheme = 0x7f0a019c;
	}

	public static final class styleable {
		public static final int[] AdsAttrs = {0x7f010029, 0x7f01002a, 0x7f01002b};
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int[] AspectFrameLayout = {0x7f0100bd, 0x7f0100be};
		public static final int AspectFrameLayout_height_ratio = 1;
		public static final int AspectFrameLayout_width_ratio = 0;
		public static final int[] AspectRatioFrameLayout = {0x7f010007};
		public static final int AspectRatioFrameLayout_resize_mode = 0;
		public static final int[] DefaultTimeBar = {0x7f0100e8, 0x7f0100e9, 0x7f0100ea, 0x7f0100eb, 0x7f0100ec, 0x7f0100ed, 0x7f0100ee, 0x7f0100ef, 0x7f0100f0, 0x7f0100f1, 0x7f0100f2, 0x7f0100f3};
		public static final int DefaultTimeBar_ad_marker_color = 10;
		public static final int DefaultTimeBar_ad_marker_width = 2;
		public static final int DefaultTimeBar_bar_height = 0;
		public static final int DefaultTimeBar_buffered_color = 8;
		public static final int DefaultTimeBar_played_ad_marker_color = 11;
		public static final int DefaultTimeBar_played_color = 6;
		public static final int DefaultTimeBar_scrubber_color = 7;
		public static final int DefaultTimeBar_scrubber_disabled_size = 4;
		public static final int DefaultTimeBar_scrubber_dragged_size = 5;
		public static final int DefaultTimeBar_scrubber_enabled_size = 3;
		public static final int DefaultTimeBar_touch_target_height = 1;
		public static final int DefaultTimeBar_unplayed_color = 9;
		public static final int[] LoadingImageView = {0x7f010123, 0x7f010124, 0x7f010125};
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int[] PlaybackControlView = {0x7f010000, 0x7f010002, 0x7f010006, 0x7f010008, 0x7f010009};
		public static final int PlaybackControlView_controller_layout_id = 0;
		public static final int PlaybackControlView_fastforward_increment = 1;
		public static final int PlaybackControlView_repeat_toggle_modes = 2;
		public static final int PlaybackControlView_rewind_increment = 3;
		public static final int PlaybackControlView_show_timeout = 4;
		public static final int[] SignInButton = {0x7f010182, 0x7f010183, 0x7f010184};
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
		public static final int[] SimpleExoPlayerView = {0x7f010000, 0x7f010002, 0x7f010005, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f010185, 0x7f010186, 0x7f010187, 0x7f010188, 0x7f010189};
		public static final int SimpleExoPlayerView_auto_show = 11;
		public static final int SimpleExoPlayerView_controller_layout_id = 0;
		public static final int SimpleExoPlayerView_default_artwork = 8;
		public static final int SimpleExoPlayerView_fastforward_increment = 1;
		public static final int SimpleExoPlayerView_hide_on_touch = 10;
		public static final int SimpleExoPlayerView_player_layout_id = 2;
		public static final int SimpleExoPlayerView_resize_mode = 3;
		public static final int SimpleExoPlayerView_rewind_increment = 4;
		public static final int SimpleExoPlayerView_show_timeout = 5;
		public static final int SimpleExoPlayerView_surface_type = 6;
		public static final int SimpleExoPlayerView_use_artwork = 7;
		public static final int SimpleExoPlayerView_use_controller = 9;
	}

	public static final class attr {
		public static final int adSize = 0x7f010029;
		public static final int adSizes = 0x7f01002a;
		public static final int adUnitId = 0x7f01002b;
		public static final int ad_marker_color = 0x7f0100f2;
		public static final int ad_marker_width = 0x7f0100ea;
		public static final int auto_show = 0x7f010189;
		public static final int bar_height = 0x7f0100e8;
		public static final int buffered_color = 0x7f0100f0;
		public static final int buttonSize = 0x7f010182;
		public static final int circleCrop = 0x7f010125;
		public static final int colorScheme = 0x7f010183;
		public static final int controller_layout_id = 0x7f010000;
		public static final int default_artwork = 0x7f010186;
		public static final int fastforward_increment = 0x7f010002;
		public static final int height_ratio = 0x7f0100be;
		public static final int hide_on_touch = 0x7f010188;
		public static final int imageAspectRatio = 0x7f010124;
		public static final int imageAspectRatioAdjust = 0x7f010123;
		public static final int played_ad_marker_color = 0x7f0100f3;
		public static final int played_color = 0x7f0100ee;
		public static final int player_layout_id = 0x7f010005;
		public static final int repeat_toggle_modes = 0x7f010006;
		public static final int resize_mode = 0x7f010007;
		public static final int rewind_increment = 0x7f010008;
		public static final int scopeUris = 0x7f010184;
		public static final int scrubber_color = 0x7f0100ef;
		public static final int scrubber_disabled_size = 0x7f0100ec;
		public static final int scrubber_dragged_size = 0x7f0100ed;
		public static final int scrubber_enabled_size = 0x7f0100eb;
		public static final int show_timeout = 0x7f010009;
		public static final int surface_type = 0x7f01000a;
		public static final int touch_target_height = 0x7f0100e9;
		public static final int unplayed_color = 0x7f0100f1;
		public static final int use_artwork = 0x7f010185;
		public static final int use_controller = 0x7f010187;
		public static final int width_ratio = 0x7f0100bd;
	}

}
