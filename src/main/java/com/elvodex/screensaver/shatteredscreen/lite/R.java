package com.elvodex.screensaver.shatteredscreen.lite;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int android_bg = 0x7f020000;
        public static final int crack_01 = 0x7f020001;
        public static final int crack_02 = 0x7f020002;
        public static final int crack_03 = 0x7f020003;
        public static final int crack_04 = 0x7f020004;
        public static final int crack_05 = 0x7f020005;
        public static final int crack_06 = 0x7f020006;
        public static final int crack_07 = 0x7f020007;
        public static final int crackle_01 = 0x7f020008;
        public static final int crackle_02 = 0x7f020009;
        public static final int crackle_03 = 0x7f02000a;
        public static final int electric_01 = 0x7f02000b;
        public static final int electric_02 = 0x7f02000c;
        public static final int electric_03 = 0x7f02000d;
        public static final int electric_04 = 0x7f02000e;
        public static final int electric_05 = 0x7f02000f;
        public static final int electric_06 = 0x7f020010;
        public static final int icon = 0x7f020011;
        public static final int icon_150x150 = 0x7f020012;
        public static final int pop_01 = 0x7f020013;
        public static final int pop_02 = 0x7f020014;
        public static final int pop_03 = 0x7f020015;
        public static final int snap_01 = 0x7f020016;
        public static final int snap_02 = 0x7f020017;
        public static final int snap_03 = 0x7f020018;
        public static final int tree_bg = 0x7f020019;
    }
    public static final class layout {
        public static final int screensaver_activity_layout = 0x7f030000;
        public static final int settings_activity_layout = 0x7f030001;
        public static final int test_layout = 0x7f030002;
    }
    public static final class id {
        public static final int button_close = 0x7f070003;
        public static final int button_full_version = 0x7f070001;
        public static final int button_more_wallpapers = 0x7f070002;
        public static final int screensaver_surface = 0x7f070000;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int cat_main = 0x7f060005;
        public static final int cat_other = 0x7f06001b;
        public static final int cat_project_specific_title = 0x7f060018;
        public static final int cat_timeout = 0x7f06000e;
        public static final int get_more_live_wallpapers_string = 0x7f06001c;
        public static final int get_more_live_wallpapers_url = 0x7f06001f;
        public static final int orientation_summary_list_preference = 0x7f060009;
        public static final int orientation_title_list_preference = 0x7f060008;
        public static final int prefs_name = 0x7f060001;
        public static final int prefs_title = 0x7f060003;
        public static final int project_name_only = 0x7f060002;
        public static final int project_specific_prefs_title = 0x7f060004;
        public static final int project_specific_summary_preference = 0x7f06001a;
        public static final int project_specific_title_preference = 0x7f060019;
        public static final int screensaver_duration_dialog_title_list_preference = 0x7f060014;
        public static final int screensaver_duration_summary_list_preference = 0x7f060013;
        public static final int screensaver_duration_title_list_preference = 0x7f060012;
        public static final int screensaver_startup_delay_dialog_title_list_preference = 0x7f060017;
        public static final int screensaver_startup_delay_summary_list_preference = 0x7f060016;
        public static final int screensaver_startup_delay_title_list_preference = 0x7f060015;
        public static final int screensaver_summary_toggle_preference = 0x7f060007;
        public static final int screensaver_title_toggle_preference = 0x7f060006;
        public static final int sku_market_prefix = 0x7f06001e;
        public static final int sku_name = 0x7f06001d;
        public static final int start_screensaver_summary_preference = 0x7f06000b;
        public static final int start_screensaver_title_preference = 0x7f06000a;
        public static final int timing_dialog_title_list_preference = 0x7f060011;
        public static final int timing_summary_list_preference = 0x7f060010;
        public static final int timing_title_list_preference = 0x7f06000f;
        public static final int touch_to_stop_summary_toggle_preference = 0x7f06000d;
        public static final int touch_to_stop_title_toggle_preference = 0x7f06000c;
        public static final int upsell_message = 0x7f060020;
    }
    public static final class xml {
        public static final int preferences = 0x7f040000;
        public static final int project_specific_preferences = 0x7f040001;
    }
    public static final class array {
        public static final int orientation_entries = 0x7f050006;
        public static final int orientation_values = 0x7f050007;
        public static final int rotation_entries = 0x7f050008;
        public static final int rotation_values = 0x7f050009;
        public static final int screensaver_duration_entries_list_preference = 0x7f050002;
        public static final int screensaver_duration_entryvalues_list_preference = 0x7f050003;
        public static final int screensaver_startup_delay_entries_list_preference = 0x7f050004;
        public static final int screensaver_startup_delay_entryvalues_list_preference = 0x7f050005;
        public static final int timing_entries_list_preference = 0x7f050000;
        public static final int timing_entryvalues_list_preference = 0x7f050001;
    }
    public static final class styleable {
        public static final int[] GalleryTheme = { 0x0101004c };
        public static final int GalleryTheme_android_galleryItemBackground = 0;
    }
}
