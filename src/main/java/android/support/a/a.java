/*
 * Groups int constants into nested holder classes that have no methods and no changing state, so
 * nothing here depends on call order. Apart from the two int arrays in h, each member is a static
 * final int with a constant initializer, which Java copies into the code that reads it. As a
 * result, editing a value here only takes effect in callers that are recompiled as well.
 */
package android.support.a;

/**
 * a is final and holds only nested classes, so it serves purely as a namespace for the constants
 * below.
 */
public final class a {
    /**
     * h pairs two arrays with index constants, where each index constant names one slot of one of
     * the arrays; it is the only nested class here that holds arrays.
     */
    public static final class h {
        /**
         * The three FontFamilyFont_ indexes, 1, 0 and 2, cover each slot of the three-element
         * FontFamilyFont array exactly once; for example, FontFamilyFont_fontWeight = 2 picks its
         * last element.
         */
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        /**
         * The six FontFamily_ indexes take the values 0 to 5 once each, matching the six elements
         * of FontFamily, so an element added there would have no index name until one is added
         * here.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        /**
         * Unlike the int constants, these arrays are built once when h is initialized and are read
         * at run time rather than being copied into callers.
         */
        public static final int[] FontFamily = new int[]{2130772303, 2130772304, 2130772305, 2130772306, 2130772307, 2130772308};
        public static final int[] FontFamilyFont = new int[]{2130772309, 2130772310, 2130772311};
    }

    /**
     * g and e each hold a single constant, read in the same way as the larger groups.
     */
    public static final class g {
        public static final int status_bar_notification_info_overflow = 2131230747;
    }

    public static final class f {
        public static final int notification_action = 2130903104;
        public static final int notification_action_tombstone = 2130903105;
        public static final int notification_template_custom_big = 2130903112;
        public static final int notification_template_icon_group = 2130903113;
        public static final int notification_template_part_chronometer = 2130903117;
        public static final int notification_template_part_time = 2130903118;
    }

    public static final class e {
        public static final int status_bar_notification_info_maxnum = 2131558410;
    }

    /**
     * d holds the largest group, and its values do not follow declaration order; since each field
     * is reached by its own name, the order of the declarations carries no meaning.
     */
    public static final class d {
        public static final int action_container = 2131689754;
        public static final int action_divider = 2131689761;
        public static final int action_image = 2131689755;
        public static final int action_text = 2131689756;
        public static final int actions = 2131689770;
        public static final int async = 2131689614;
        public static final int blocking = 2131689615;
        public static final int chronometer = 2131689766;
        public static final int forever = 2131689616;
        public static final int icon = 2131689648;
        public static final int icon_group = 2131689771;
        public static final int info = 2131689767;
        public static final int italic = 2131689617;
        public static final int line1 = 2131689504;
        public static final int line3 = 2131689505;
        public static final int normal = 2131689580;
        public static final int notification_background = 2131689769;
        public static final int notification_main_column = 2131689763;
        public static final int notification_main_column_container = 2131689762;
        public static final int right_icon = 2131689768;
        public static final int right_side = 2131689764;
        public static final int text = 2131689527;
        public static final int text2 = 2131689528;
        public static final int time = 2131689765;
        public static final int title = 2131689534;
    }

    /**
     * c, b and a_2 follow the same pattern of static final ints with no behaviour beyond their
     * values.
     */
    public static final class c {
        public static final int notification_action_background = 2130837648;
        public static final int notification_bg = 2130837649;
        public static final int notification_bg_low = 2130837650;
        public static final int notification_bg_low_normal = 2130837651;
        public static final int notification_bg_low_pressed = 2130837652;
        public static final int notification_bg_normal = 2130837653;
        public static final int notification_bg_normal_pressed = 2130837654;
        public static final int notification_icon_background = 2130837655;
        public static final int notification_tile_bg = 2130837656;
        public static final int notify_panel_notification_icon_bg = 2130837657;
        public static final int notification_template_icon_bg = 2130837674;
        public static final int notification_template_icon_low_bg = 2130837675;
    }

    public static final class b {
        public static final int notification_big_circle_margin = 2131361970;
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width = 2131361972;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_right_icon_size = 2131361973;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_small_icon_background_padding = 2131361974;
        public static final int notification_small_icon_size_as_large = 2131361975;
        public static final int notification_subtext_size = 2131361976;
        public static final int notification_top_pad = 2131361977;
        public static final int notification_top_pad_large_text = 2131361978;
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
    }

    public static final class a_2 {
        public static final int notification_action_color_filter = 2131623936;
        public static final int notification_icon_bg_color = 2131624164;
        public static final int ripple_material_light = 2131624233;
        public static final int secondary_text_default_material_light = 2131624235;
    }
}
