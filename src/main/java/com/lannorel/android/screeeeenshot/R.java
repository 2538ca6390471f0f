package com.lannorel.android.screeeeenshot;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int full_opacity_noanim=0x7f040001;
        public static final int half_fade_out=0x7f040002;
        public static final int half_faded_noanim=0x7f040003;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int notification_big_picture_overlay_color=0x7f070001;
        public static final int stitch_view_separator=0x7f070000;
    }
    public static final class dimen {
        public static final int big_picture_max_height=0x7f080000;
    }
    public static final class drawable {
        public static final int appwidget_bg_pressed=0x7f020000;
        public static final int appwidget_dark_bg=0x7f020001;
        public static final int appwidget_dark_bg_clickable=0x7f020002;
        public static final int appwidget_dark_bg_focused=0x7f020003;
        public static final int ic_find_next_holo_dark=0x7f020004;
        public static final int ic_find_previous_holo_dark=0x7f020005;
        public static final int ic_launcher=0x7f020006;
        public static final int ic_menu_share=0x7f020007;
        public static final int ic_stat_notification=0x7f020008;
        public static final int white_gradient_bottom=0x7f020009;
    }
    public static final class id {
        public static final int button_continue=0x7f0b0004;
        public static final int button_next=0x7f0b0009;
        public static final int button_previous=0x7f0b0008;
        public static final int button_start=0x7f0b0001;
        public static final int grid_view_frames_container=0x7f0b0007;
        public static final int image_button_bottom_down=0x7f0b000e;
        public static final int image_button_bottom_up=0x7f0b000d;
        public static final int image_button_top_down=0x7f0b000c;
        public static final int image_button_top_up=0x7f0b000b;
        public static final int image_view_appwidget=0x7f0b000f;
        public static final int image_view_frame=0x7f0b0010;
        public static final int linear_layout_buttons_bar=0x7f0b0000;
        public static final int progress_bar_throbber=0x7f0b0006;
        public static final int stitch_view=0x7f0b000a;
        public static final int text_view_description=0x7f0b0003;
        public static final int video_view=0x7f0b0002;
        public static final int view_buttons_bar_divider=0x7f0b0005;
    }
    public static final class integer {
        public static final int frames_container_grid_max_cols=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_select_frames=0x7f030001;
        public static final int activity_share_handler=0x7f030002;
        public static final int activity_stitch_frames=0x7f030003;
        public static final int capture_appwidget=0x7f030004;
        public static final int grid_item_frame=0x7f030005;
    }
    public static final class raw {
        public static final int camera_click=0x7f060000;
        public static final int tutorial=0x7f060001;
    }
    public static final class string {
        public static final int action_share=0x7f0a002c;
        public static final int action_share_using=0x7f0a002d;
        public static final int app_name=0x7f0a0000;
        public static final int button_continue=0x7f0a0025;
        public static final int button_next=0x7f0a0027;
        public static final int button_previous=0x7f0a0026;
        public static final int button_start=0x7f0a0024;
        public static final int empty=0x7f0a0001;
        public static final int image_view_content_description_bottom_down=0x7f0a002b;
        public static final int image_view_content_description_bottom_up=0x7f0a002a;
        public static final int image_view_content_description_top_down=0x7f0a0029;
        public static final int image_view_content_description_top_up=0x7f0a0028;
        public static final int notification_capturing_big_text=0x7f0a0008;
        public static final int notification_capturing_content_text=0x7f0a0003;
        public static final int notification_capturing_content_title=0x7f0a0002;
        public static final int notification_capturing_ticker_asking_for_root=0x7f0a0004;
        public static final int notification_capturing_ticker_captured_frame=0x7f0a0007;
        public static final int notification_capturing_ticker_capturing_frame=0x7f0a0006;
        public static final int notification_capturing_ticker_first_appearance=0x7f0a0005;
        public static final int notification_stitching_done_content_text=0x7f0a000e;
        public static final int notification_stitching_done_content_title=0x7f0a000d;
        public static final int notification_stitching_error_fatal_text=0x7f0a0012;
        public static final int notification_stitching_error_fatal_title=0x7f0a0011;
        public static final int notification_stitching_error_retry_text=0x7f0a0010;
        public static final int notification_stitching_error_retry_title=0x7f0a000f;
        public static final int notification_stitching_generating_content_title=0x7f0a000a;
        public static final int notification_stitching_generating_or_saving_content_text=0x7f0a000c;
        public static final int notification_stitching_generating_or_saving_ticker=0x7f0a000b;
        public static final int notification_stitching_saving_single_frame_content_title=0x7f0a0009;
        public static final int service_capturing_create_error_external_storage=0x7f0a0013;
        public static final int service_capturing_create_error_no_root=0x7f0a0014;
        public static final int service_capturing_create_error_unexpected=0x7f0a0015;
        public static final int service_capturing_done_error_no_frames_captured=0x7f0a0016;
        public static final int service_capturing_done_wait_for_screenshot=0x7f0a0018;
        public static final int service_capturing_start_error_already_started=0x7f0a0017;
        public static final int service_stitching_error_external_unwritable=0x7f0a0019;
        public static final int service_stitching_error_frame_not_found=0x7f0a001a;
        public static final int service_stitching_error_no_frame_ids=0x7f0a001c;
        public static final int service_stitching_error_zero_frame_ids=0x7f0a001b;
        public static final int text_view_main_description=0x7f0a0020;
        public static final int text_view_select_frames_description=0x7f0a0021;
        public static final int text_view_share_handler_description=0x7f0a0023;
        public static final int text_view_stitch_frames_description=0x7f0a0022;
        public static final int title_activity_select_frames=0x7f0a001d;
        public static final int title_activity_share_handler=0x7f0a001f;
        public static final int title_activity_stitch_frames=0x7f0a001e;
        public static final int toast_share_handler_error_unexpected_action=0x7f0a002e;
        public static final int toast_stitch_frames_error_different_widths=0x7f0a0030;
        public static final int toast_stitch_frames_error_loading=0x7f0a002f;
    }
    public static final class xml {
        public static final int capture_appwidget_info=0x7f050000;
    }
}
