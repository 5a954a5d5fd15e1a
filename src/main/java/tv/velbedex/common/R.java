package tv.velbedex.common;

public final class R {
	public static final class attr {
		public static final int font=0x7f01011b;
		public static final int fontProviderAuthority=0x7f010114;
		public static final int fontProviderCerts=0x7f010117;
		public static final int fontProviderFetchStrategy=0x7f010118;
		public static final int fontProviderFetchTimeout=0x7f010119;
		public static final int fontProviderPackage=0x7f010115;
		public static final int fontProviderQuery=0x7f010116;
		public static final int fontStyle=0x7f01011a;
		public static final int fontWeight=0x7f01011c;
	}
	public static final class bool {
		public static final int abc_action_bar_embed_tabs=0x7f0d0000;
	}
	public static final class color {
		public static final int notification_action_color_filter=0x7f0c000d;
		public static final int notification_icon_bg_color=0x7f0c00b6;
		public static final int notification_material_background_media_default_color=0x7f0c00b7;
		public static final int primary_text_default_material_dark=0x7f0c00bc;
		public static final int ripple_material_light=0x7f0c00c1;
		public static final int secondary_text_default_material_dark=0x7f0c00c2;
		public static final int secondary_text_default_material_light=0x7f0c00c3;
	}
	public static final class dimen {
		public static final int compat_button_inset_horizontal_material=0x7f09007a;
		public static final int compat_button_inset_vertical_material=0x7f09007b;
		public static final int compat_button_padding_horizontal_material=0x7f09007c;
		public static final int compat_button_padding_vertical_material=0x7f09007d;
		public static final int compat_control_corner_material=0x7f09007e;
		public static final int notification_action_icon_size=0x7f0900b1;
		public static final int notification_action_text_size=0x7f0900b2;
		public static final int notification_big_circle_margin=0x7f0900b3;
		public static final int notification_content_margin_start=0x7f090024;
		public static final int notification_large_icon_height=0x7f0900b4;
		public static final int notification_large_icon_width=0x7f0900b5;
		public static final int notification_main_column_padding_top=0x7f090025;
		public static final int notification_media_narrow_margin=0x7f090026;
		public static final int notification_right_icon_size=0x7f0900b6;
		public static final int notification_right_side_padding_top=0x7f090022;
		public static final int notification_small_icon_background_padding=0x7f0900b7;
		public static final int notification_small_icon_size_as_large=0x7f0900b8;
		public static final int notification_subtext_size=0x7f0900b9;
		public static final int notification_top_pad=0x7f0900ba;
		public static final int notification_top_pad_large_text=0x7f0900bb;
	}
	public static final class drawable {
		public static final int notification_action_background=0x7f020127;
		public static final int notification_bg=0x7f020128;
		public static final int notification_bg_low=0x7f020129;
		public static final int notification_bg_low_normal=0x7f02012a;
		public static final int notification_bg_low_pressed=0x7f02012b;
		public static final int notification_bg_normal=0x7f02012c;
		public static final int notification_bg_normal_pressed=0x7f02012d;
		public static final int notification_icon_background=0x7f02012e;
		public static final int notification_template_icon_bg=0x7f02015f;
		public static final int notification_template_icon_low_bg=0x7f020160;
		public static final int notification_tile_bg=0x7f02012f;
		public static final int notify_panel_notification_icon_bg=0x7f020130;
	}
	public static final class id {
		public static final int action0=0x7f0e0164;
		public static final int action_container=0x7f0e0161;
		public static final int action_divider=0x7f0e0168;
		public static final int action_image=0x7f0e0162;
		public static final int action_text=0x7f0e0163;
		public static final int actions=0x7f0e0170;
		public static final int async=0x7f0e0064;
		public static final int blocking=0x7f0e0065;
		public static final int cancel_action=0x7f0e0165;
		public static final int chronometer=0x7f0e016c;
		public static final int end_padder=0x7f0e0172;
		public static final int forever=0x7f0e0066;
		public static final int icon=0x7f0e0093;
		public static final int icon_group=0x7f0e0171;
		public static final int info=0x7f0e016d;
		public static final int italic=0x7f0e0067;
		public static final int line1=0x7f0e001b;
		public static final int line3=0x7f0e001c;
		public static final int media_actions=0x7f0e0167;
		public static final int normal=0x7f0e003c;
		public static final int notification_background=0x7f0e016e;
		public static final int notification_main_column=0x7f0e016a;
		public static final int notification_main_column_container=0x7f0e0169;
		public static final int right_icon=0x7f0e016f;
		public static final int right_side=0x7f0e016b;
		public static final int status_bar_latest_event_content=0x7f0e0166;
		public static final int text=0x7f0e0026;
		public static final int text2=0x7f0e0027;
		public static final int time=0x7f0e0140;
		public static final int title=0x7f0e002a;
	}
	public static final class integer {
		public static final int cancel_button_image_alpha=0x7f0b000a;
		public static final int status_bar_notification_info_maxnum=0x7f0b0012;
	}
	public static final class layout {
		public static final int notification_action=0x7f03006d;
		public static final int notification_action_tombstone=0x7f03006e;
		public static final int notification_media_action=0x7f03006f;
		public static final int notification_media_cancel_action=0x7f030070;
		public static final int notification_template_big_media=0x7f030071;
		public static final int notification_template_big_media_custom=0x7f030072;
		public static final int notification_template_big_media_narrow=0x7f030073;
		public static final int notification_template_big_media_narrow_custom=0x7f030074;
		public static final int notification_template_custom_big=0x7f030075;
		public static final int notification_template_icon_group=0x7f030076;
		public static final int notification_template_lines_media=0x7f030077;
		public static final int notification_template_media=0x7f030078;
		public static final int notification_template_media_custom=0x7f030079;
		public static final int notification_template_part_chronometer=0x7f03007a;
		public static final int notification_template_part_time=0x7f03007b;
	}
	public static final class string {
		public static final int status_bar_notification_info_overflow=0x7f080036;
	}
	public static final class style {
		public static final int TextAppearance_Compat_Notification=0x7f0a00c2;
		public static final int TextAppearance_Compat_Notification_Info=0x7f0a00c3;
		public static final int TextAppearance_Compat_Notification_Info_Media=0x7f0a00c4;
		public static final int TextAppearance_Compat_Notification_Line2=0x7f0a017c;
		public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f0a017d;
		public static final int TextAppearance_Compat_Notification_Media=0x7f0a00c5;
		public static final int TextAppearance_Compat_Notification_Time=0x7f0a00c6;
		public static final int TextAppearance_Compat_Notification_Time_Media=0x7f0a00c7;
		public static final int TextAppearance_Compat_Notification_Title=0x7f0a00c8;
		public static final int TextAppearance_Compat_Notification_Title_Media=0x7f0a00c9;
		public static final int Widget_Compat_NotificationActionContainer=0x7f0a00ca;
		public static final int Widget_Compat_NotificationActionText=0x7f0a00cb;
	}
	public static final class styleable {
		/**
		 * Attributes that can be used with a FontFamily.
		 * 
		 * <p>Includes the following attributes:</p>
		 * 
		 * <table>
		 * <colgroup align="left" />
		 * <colgroup align="left" />
		 * <tr><th>Attribute</th><th>Description</th></tr>
		 * <tr><td><code>{@link #FontFamily_fontProviderAuthority tv.velbedex.common:fontProviderAuthority}</code></td><td></td></tr>
		 * <tr><td><code>{@link #FontFamily_fontProviderCerts tv.velbedex.common:fontProviderCerts}</code></td><td></td></tr>
		 * <tr><td><code>{@link #FontFamily_fontProviderFetchStrategy tv.velbedex.common:fontProviderFetchStrategy}</code></td><td></td></tr>
		 * <tr><td><code>{@link #FontFamily_fontProviderFetchTimeout tv.velbedex.common:fontProviderFetchTimeout}</code></td><td></td></tr>
		 * <tr><td><code>{@link #FontFamily_fontProviderPackage tv.velbedex.common:fontProviderPackage}</code></td><td></td></tr>
		 * <tr><td><code>{@link #FontFamily_fontProviderQuery tv.velbedex.common:fontProviderQuery}</code></td><td></td></tr>
		 * </table>
		 * @see #FontFamily_fontProviderAuthority
		 * @see #FontFamily_fontProviderCerts
		 * @see #FontFamily_fontProviderFetchStrategy
		 * @see #FontFamily_fontProviderFetchTimeout
		 * @see #FontFamily_fontProviderPackage
		 * @see #FontFamily_fontProviderQuery
		 */
		public static final int[] FontFamily={
			0x7f010114, 0x7f010115, 0x7f010116, 0x7f010117,
			0x7f010118, 0x7f010119
		};
		/**
		 * <p>This symbol is the offset where the {@link tv.velbedex.common.R.attr#fontProviderAuthority}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr name tv.velbedex.common:fontProviderAuthority
		 */
		public static final int FontFamily_fontProviderAuthority=0;
		/**
		 * <p>This symbol is the offset where the {@link tv.velbedex.common.R.attr#fontProviderCerts}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr name tv.velbedex.common:fontProviderCerts
		 */
		public static final int FontFamily_fontProviderCerts=3;
		/**
		 * <p>This symbol is the offset where the {@link tv.velbedex.common.R.attr#fontProviderFetchStrategy}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr name tv.velbedex.common:fontProviderFetchStrategy
		 */
		public static final int FontFamily_fontProviderFetchStrategy=4;
		/**
		 * <p>This symbol is the offset where the {@link tv.velbedex.common.R.attr#fontProviderFetchTimeout}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr name tv.velbedex.common:fontProviderFetchTimeout
		 */
		public static final int FontFamily_fontProviderFetchTimeout=5;
		/**
		 * <p>This symbol is the offset where the {@link tv.velbedex.common.R.attr#fontProviderPackage}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr name tv.velbedex.common:fontProviderPackage
		 */
		public static final int FontFamily_fontProviderPackage=1;
		/**
		 * <p>This symbol is the offset where the {@link tv.velbedex.common.R.attr#fontProviderQuery}
		 * attribute's value can be found in the {@link #FontFamily} array.
		 * @attr name tv.velbedex.common:fontProviderQuery
		 */
		public static final int FontFamily_fontProviderQuery=2;
		/**
		 * Attributes that can be used with a FontFamilyFont.
		 * 
		 * <p>Includes the following attributes:</p>
		 * 
		 * <table>
		 * <colgroup align="left" />
		 * <colgroup align="left" />
		 * <tr><th>Attribute</th><th>Description</th></tr>
		 * <tr><td><code>{@link #FontFamilyFont_font tv.velbedex.common:font}</code></td><td></td></tr>
		 * <tr><td><code>{@link #FontFamilyFont_fontStyle tv.velbedex.common:fontStyle}</code></td><td></td></tr>
		 * <tr><td><code>{@link #FontFamilyFont_fontWeight tv.velbedex.common:fontWeight}</code></td><td></td></tr>
		 * </table>
		 * @see #FontFamilyFont_font
		 * @see #FontFamilyFont_fontStyle
		 * @see #FontFamilyFont_fontWeight
		 */
		public static final int[] FontFamilyFont={
			0x7f01011a, 0x7f01011b, 0x7f01011c
		};
		/**
		 * <p>This symbol is the offset where the {@link tv.velbedex.common.R.attr#font}
		 * attribute's value can be found in the {@link #FontFamilyFont} array.
		 * @attr name tv.velbedex.common:font
		 */
		public static final int FontFamilyFont_font=1;
		/**
		 * <p>This symbol is the offset where the {@link tv.velbedex.common.R.attr#fontStyle}
		 * attribute's value can be found in the {@link #FontFamilyFont} array.
		 * @attr name tv.velbedex.common:fontStyle
		 */
		public static final int FontFamilyFont_fontStyle=0;
		/**
		 * <p>This symbol is the offset where the {@link tv.velbedex.common.R.attr#fontWeight}
		 * attribute's value can be found in the {@link #FontFamilyFont} array.
		 * @attr name tv.velbedex.common:fontWeight
		 */
		public static final int FontFamilyFont_fontWeight=2;
	}
}
