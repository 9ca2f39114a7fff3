package com.tallalix.zxing;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837714;
        public static final int qr_code_bg = 2130837776;
        public static final int scan_line = 2130837788;
        public static final int shadow = 2130837843;
    }

    public static final class id {
        public static final int capture_container;
        public static final int capture_crop_view;
        public static final int capture_mask_bottom = 2131099737;
        public static final int capture_mask_left = 2131099738;
        public static final int capture_mask_right = 2131099739;
        public static final int capture_mask_top = 2131099734;
        public static final int capture_preview;
        public static final int capture_scan_line;
        public static final int result_image;
        public static final int result_text;

        static {
            capture_preview = 2131099732;
            capture_container = 2131099733;
            capture_crop_view = 2131099735;
            capture_scan_line = 2131099736;
            result_image = 2131099881;
            result_text = 2131099882;
        }
    }

    public static final class layout {
        public static final int activity_capture = 2130903068;
        public static final int activity_result;

        static {
            activity_result = 2130903100;
        }
    }

    public static final class raw {
        public static final int beep;

        static {
            beep = 2131034113;
        }
    }

    public static final class string {
        public static final int app_name;

        static {
            app_name = 2131427341;
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131493003;
        public static final int AppTheme = 2131493004;
    }
}
