package com.jaltevo.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_app_update = 0x7f040000;
        public static int activity_compose = 0x7f040001;
        public static int activity_editpost = 0x7f040002;
        public static int activity_feedback = 0x7f040003;
        public static int activity_forgot_password = 0x7f040004;
        public static int activity_friends = 0x7f040005;
        public static int activity_global_search = 0x7f040006;
        public static int activity_login = 0x7f040007;
        public static int activity_main = 0x7f040008;
        public static int activity_newthread = 0x7f040009;
        public static int activity_phone_auth = 0x7f04000A;
        public static int activity_profile = 0x7f04000B;
        public static int activity_register = 0x7f04000C;
        public static int activity_settings = 0x7f04000D;
        public static int activity_thread_detail = 0x7f04000E;
        public static int activity_thread_list = 0x7f04000F;
        public static int activity_video_player = 0x7f040010;
        public static int dialog_media_picker = 0x7f040011;
        public static int dialog_user = 0x7f040012;
        public static int item_circle = 0x7f040013;
        public static int item_post = 0x7f040014;
        public static int item_row = 0x7f040015;
        public static int item_section = 0x7f040016;
        public static int view_header = 0x7f040017;
        private layout() {}
    }

    public static final class id {
        public static int account_info = 0x7f030000;
        public static int base_url = 0x7f030001;
        public static int btn_contacts = 0x7f030002;
        public static int btn_login = 0x7f030003;
        public static int btn_logout = 0x7f030004;
        public static int btn_search = 0x7f030005;
        public static int btn_send = 0x7f030006;
        public static int btn_settings = 0x7f030007;
        public static int captcha = 0x7f030008;
        public static int captcha_image = 0x7f030009;
        public static int captcha_row = 0x7f03000A;
        public static int ci_action = 0x7f03000B;
        public static int ci_author = 0x7f03000C;
        public static int ci_avatar = 0x7f03000D;
        public static int ci_content = 0x7f03000E;
        public static int ci_forum = 0x7f03000F;
        public static int ci_images = 0x7f030010;
        public static int ci_time = 0x7f030011;
        public static int du_avatar = 0x7f030012;
        public static int du_info = 0x7f030013;
        public static int du_name = 0x7f030014;
        public static int empty = 0x7f030015;
        public static int feedback_button = 0x7f030016;
        public static int feedback_contact = 0x7f030017;
        public static int feedback_content = 0x7f030018;
        public static int forgot_account = 0x7f030019;
        public static int forgot_button = 0x7f03001A;
        public static int forgot_email = 0x7f03001B;
        public static int forgot_hint = 0x7f03001C;
        public static int forgot_lookup = 0x7f03001D;
        public static int forgot_mode = 0x7f03001E;
        public static int forgot_mode_email = 0x7f03001F;
        public static int forgot_mode_phone = 0x7f030020;
        public static int forgot_new_password = 0x7f030021;
        public static int forgot_new_password2 = 0x7f030022;
        public static int forgot_phone = 0x7f030023;
        public static int forgot_phone_area = 0x7f030024;
        public static int forgot_send_sms = 0x7f030025;
        public static int forgot_sms_code = 0x7f030026;
        public static int global_empty = 0x7f030027;
        public static int global_keyword = 0x7f030028;
        public static int global_list = 0x7f030029;
        public static int global_search_button = 0x7f03002A;
        public static int header_avatar = 0x7f03002B;
        public static int header_back = 0x7f03002C;
        public static int header_post = 0x7f03002D;
        public static int header_search = 0x7f03002E;
        public static int header_title = 0x7f03002F;
        public static int list = 0x7f030030;
        public static int media_grid = 0x7f030031;
        public static int message = 0x7f030032;
        public static int more = 0x7f030033;
        public static int password = 0x7f030034;
        public static int pf_acl = 0x7f030035;
        public static int pf_add = 0x7f030036;
        public static int pf_avatar = 0x7f030037;
        public static int pf_bio = 0x7f030038;
        public static int pf_group = 0x7f030039;
        public static int pf_name = 0x7f03003A;
        public static int pf_rows = 0x7f03003B;
        public static int phone_auth_code = 0x7f03003C;
        public static int phone_auth_phone = 0x7f03003D;
        public static int phone_auth_send = 0x7f03003E;
        public static int phone_auth_status = 0x7f03003F;
        public static int phone_auth_submit = 0x7f030040;
        public static int picker_file = 0x7f030041;
        public static int picker_image = 0x7f030042;
        public static int picker_video = 0x7f030043;
        public static int post_author = 0x7f030044;
        public static int post_avatar = 0x7f030045;
        public static int post_body = 0x7f030046;
        public static int post_floor = 0x7f030047;
        public static int post_menu = 0x7f030048;
        public static int post_time = 0x7f030049;
        public static int posts = 0x7f03004A;
        public static int register_button = 0x7f03004B;
        public static int register_captcha = 0x7f03004C;
        public static int register_captcha_image = 0x7f03004D;
        public static int register_email = 0x7f03004E;
        public static int register_password = 0x7f03004F;
        public static int register_password2 = 0x7f030050;
        public static int register_username = 0x7f030051;
        public static int reply_captcha = 0x7f030052;
        public static int reply_captcha_image = 0x7f030053;
        public static int reply_captcha_row = 0x7f030054;
        public static int reply_text = 0x7f030055;
        public static int requests_box = 0x7f030056;
        public static int row_avatar = 0x7f030057;
        public static int search_keyword = 0x7f030058;
        public static int search_module = 0x7f030059;
        public static int settings_account_list = 0x7f03005A;
        public static int settings_accounts_panel = 0x7f03005B;
        public static int settings_add_account = 0x7f03005C;
        public static int settings_app_version = 0x7f03005D;
        public static int settings_avatar = 0x7f03005E;
        public static int settings_captcha = 0x7f03005F;
        public static int settings_captcha_image = 0x7f030060;
        public static int settings_email = 0x7f030061;
        public static int settings_login_button = 0x7f030062;
        public static int settings_login_panel = 0x7f030063;
        public static int settings_nickname = 0x7f030064;
        public static int settings_password = 0x7f030065;
        public static int settings_phone = 0x7f030066;
        public static int settings_profile_panel = 0x7f030067;
        public static int settings_server_panel = 0x7f030068;
        public static int settings_update_button = 0x7f030069;
        public static int settings_username = 0x7f03006A;
        public static int settings_visibility = 0x7f03006B;
        public static int status = 0x7f03006C;
        public static int sub = 0x7f03006D;
        public static int subject = 0x7f03006E;
        public static int tab_circles = 0x7f03006F;
        public static int tab_forums = 0x7f030070;
        public static int tab_hot = 0x7f030071;
        public static int tab_latest = 0x7f030072;
        public static int title = 0x7f030073;
        public static int update_action = 0x7f030074;
        public static int update_percent = 0x7f030075;
        public static int update_progress = 0x7f030076;
        public static int update_status = 0x7f030077;
        public static int username = 0x7f030078;
        public static int video_progress = 0x7f030079;
        public static int video_status = 0x7f03007A;
        public static int video_view = 0x7f03007B;
        public static int visibility_friends = 0x7f03007C;
        public static int visibility_global = 0x7f03007D;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        private mipmap() {}
    }

    public static final class color {
        public static int accent = 0x7f010000;
        public static int card_bg = 0x7f010001;
        public static int card_stroke = 0x7f010002;
        public static int chip_bg = 0x7f010003;
        public static int primary = 0x7f010004;
        public static int primary_dark = 0x7f010005;
        public static int tab_track = 0x7f010006;
        public static int text_primary = 0x7f010007;
        public static int text_secondary = 0x7f010008;
        public static int window_bg = 0x7f010009;
        private color() {}
    }

    public static final class style {
        public static int Theme_JalteVo = 0x7f070000;
        private style() {}
    }

    public static final class drawable {
        public static int bg_avatar = 0x7f020000;
        public static int bg_button_primary = 0x7f020001;
        public static int bg_button_text = 0x7f020002;
        public static int bg_card = 0x7f020003;
        public static int bg_chip = 0x7f020004;
        public static int bg_header = 0x7f020005;
        public static int bg_input = 0x7f020006;
        public static int bg_search_box = 0x7f020007;
        public static int bg_tab_selected = 0x7f020008;
        public static int bg_tab_track = 0x7f020009;
        public static int ic_back = 0x7f02000A;
        public static int ic_default_avatar = 0x7f02000B;
        public static int ic_search = 0x7f02000C;
        public static int ic_user = 0x7f02000D;
        private drawable() {}
    }
    
    public static final class string {
        public static int app_name = 0x7f060000;
        private string() {}
    }
}
