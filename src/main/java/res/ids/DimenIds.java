/*
 * Holds integer resource identifiers for compat and notification dimensions as public static final
 * constants, most assigned inline and two in the static block.
 */
package res.ids;

public abstract class DimenIds {
    /**
     * Declared with initializers, these are compile-time constants that the compiler copies into
     * any class using them, so a changed value only reaches those classes once they are
     * recompiled.
     */
    public static final int compat_button_inset_horizontal_material = 2131165270;
    public static final int compat_button_inset_vertical_material = 2131165271;
    public static final int compat_button_padding_horizontal_material = 2131165272;
    public static final int compat_button_padding_vertical_material = 2131165273;
    public static final int compat_control_corner_material = 2131165274;
    public static final int compat_notification_large_icon_max_height;
    public static final int compat_notification_large_icon_max_width;
    public static final int notification_action_icon_size = 2131165964;
    public static final int notification_action_text_size = 2131165965;
    public static final int notification_big_circle_margin = 2131165966;
    public static final int notification_content_margin_start = 2131165967;
    public static final int notification_large_icon_height = 2131165968;
    public static final int notification_large_icon_width = 2131165969;
    public static final int notification_main_column_padding_top = 2131165970;
    public static final int notification_media_narrow_margin = 2131165971;
    public static final int notification_right_icon_size = 2131165972;
    public static final int notification_right_side_padding_top = 2131165973;
    public static final int notification_small_icon_background_padding = 2131165974;
    public static final int notification_small_icon_size_as_large = 2131165975;
    public static final int notification_subtext_size = 2131165976;
    public static final int notification_top_pad = 2131165977;
    public static final int notification_top_pad_large_text = 2131165978;

    static {
        compat_notification_large_icon_max_height = 2131165275;
        compat_notification_large_icon_max_width = 2131165276;
    }
}
