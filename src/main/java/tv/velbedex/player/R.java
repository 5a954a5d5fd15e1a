package tv.velbedex.player;

public final class R {

    public static final class attr {
        public static final int ad_marker_color = 2130772210;
        public static final int ad_marker_width = 2130772202;
        public static final int auto_show = 2130772361;
        public static final int bar_height = 2130772200;
        public static final int buffered_color = 2130772208;
        public static final int controller_layout_id = 2130771968;
        public static final int default_artwork = 2130772358;
        public static final int fastforward_increment = 2130771970;
        public static final int height_ratio = 2130772158;
        public static final int hide_on_touch = 2130772360;
        public static final int played_ad_marker_color = 2130772211;
        public static final int played_color = 2130772206;
        public static final int player_layout_id = 2130771973;
        public static final int repeat_toggle_modes = 2130771974;
        public static final int resize_mode = 2130771975;
        public static final int rewind_increment = 2130771976;
        public static final int scrubber_color = 2130772207;
        public static final int scrubber_disabled_size = 2130772204;
        public static final int scrubber_dragged_size = 2130772205;
        public static final int scrubber_enabled_size = 2130772203;
        public static final int show_timeout = 2130771977;
        public static final int surface_type = 2130771978;
        public static final int touch_target_height = 2130772201;
        public static final int unplayed_color = 2130772209;
        public static final int use_artwork = 2130772357;
        public static final int use_controller = 2130772359;
        public static final int width_ratio = 2130772157;
    }

    public static final class color {
        public static final int exo_edit_mode_background_color = 2131492943;
    }

    public static final class dimen {
        public static final int exo_media_button_height = 2131296415;
        public static final int exo_media_button_width = 2131296416;
    }

    public static final class drawable {
        public static final int exo_controls_fastforward = 2130837660;
        public static final int exo_controls_next = 2130837661;
        public static final int exo_controls_pause = 2130837662;
        public static final int exo_controls_play = 2130837663;
        public static final int exo_controls_previous = 2130837664;
        public static final int exo_controls_repeat_all = 2130837665;
        public static final int exo_controls_repeat_off = 2130837666;
        public static final int exo_controls_repeat_one = 2130837667;
        public static final int exo_controls_rewind = 2130837668;
        public static final int exo_edit_mode_logo = 2130837669;
    }

    public static final class id {
        public static final int all = 2131623986;
        public static final int custom_logo;
        public static final int exo_artwork = 2131623941;
        public static final int exo_content_frame = 2131623942;
        public static final int exo_controller = 2131623943;
        public static final int exo_controller_placeholder = 2131623944;
        public static final int exo_duration = 2131623945;
        public static final int exo_ffwd = 2131623946;
        public static final int exo_next = 2131623947;
        public static final int exo_overlay = 2131623948;
        public static final int exo_pause = 2131623949;
        public static final int exo_play = 2131623950;
        public static final int exo_position = 2131623951;
        public static final int exo_prev = 2131623952;
        public static final int exo_progress = 2131623953;
        public static final int exo_repeat_toggle = 2131623954;
        public static final int exo_rew = 2131623955;
        public static final int exo_shutter = 2131623956;
        public static final int exo_subtitles = 2131623957;
        public static final int fill = 2131623989;
        public static final int fit = 2131623990;
        public static final int fixed_height = 2131623991;
        public static final int fixed_width = 2131623992;
        public static final int logo_layout;
        public static final int none = 2131623987;
        public static final int one = 2131623988;
        public static final int player_surface;
        public static final int surface_view = 2131623993;
        public static final int texture_view = 2131623994;

        static {
            custom_logo = 2131624311;
            logo_layout = 2131624310;
            player_surface = 2131624309;
        }
    }

    public static final class layout {
        public static final int exo_playback_control_view = 2130903117;
        public static final int exo_simple_player_view = 2130903118;
        public static final int playerview = 2130903168;
    }

    public static final class string {
        public static final int app_name = 2131230779;
        public static final int exo_controls_fastforward_description = 2131230756;
        public static final int exo_controls_next_description = 2131230757;
        public static final int exo_controls_pause_description = 2131230758;
        public static final int exo_controls_play_description = 2131230759;
        public static final int exo_controls_previous_description = 2131230760;
        public static final int exo_controls_repeat_all_description = 2131230761;
        public static final int exo_controls_repeat_off_description = 2131230762;
        public static final int exo_controls_repeat_one_description = 2131230763;
        public static final int exo_controls_rewind_description = 2131230764;
        public static final int exo_controls_stop_description = 2131230765;
        public static final int logo_custom_content_description = 2131231166;
    }

    public static final class styleable {
        public static final int AspectFrameLayout_height_ratio = 1;
        public static final int AspectFrameLayout_width_ratio = 0;
        public static final int AspectRatioFrameLayout_resize_mode = 0;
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
        public static final int PlaybackControlView_controller_layout_id = 0;
        public static final int PlaybackControlView_fastforward_increment = 1;
        public static final int PlaybackControlView_repeat_toggle_modes = 2;
        public static final int PlaybackControlView_rewind_increment = 3;
        public static final int PlaybackControlView_show_timeout = 4;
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
        public static final int[] AspectFrameLayout = {R.attr.width_ratio, R.attr.height_ratio};
        public static final int[] AspectRatioFrameLayout = {R.attr.resize_mode};
        public static final int[] DefaultTimeBar = {R.attr.bar_height, R.attr.touch_target_height, R.attr.ad_marker_width, R.attr.scrubber_enabled_size, R.attr.scrubber_disabled_size, R.attr.scrubber_dragged_size, R.attr.played_color, R.attr.scrubber_color, R.attr.buffered_color, R.attr.unplayed_color, R.attr.ad_marker_color, R.attr.played_ad_marker_color};
        public static final int[] PlaybackControlView = {R.attr.controller_layout_id, R.attr.fastforward_increment, R.attr.repeat_toggle_modes, R.attr.rewind_increment, R.attr.show_timeout};
        public static final int[] SimpleExoPlayerView = {R.attr.controller_layout_id, R.attr.fastforward_increment, R.attr.player_layout_id, R.attr.resize_mode, R.attr.rewind_increment, R.attr.show_timeout, R.attr.surface_type, R.attr.use_artwork, R.attr.default_artwork, R.attr.use_controller, R.attr.hide_on_touch, R.attr.auto_show};
    }

    public static final class style {
        public static final int ExoMediaButton = 2131361866;
        public static final int ExoMediaButton_FastForward = 2131362077;
        public static final int ExoMediaButton_Next = 2131362078;
        public static final int ExoMediaButton_Pause = 2131362079;
        public static final int ExoMediaButton_Play = 2131362080;
        public static final int ExoMediaButton_Previous = 2131362081;
        public static final int ExoMediaButton_Rewind = 2131362082;
    }
}
