package com.syrafen.jml22;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int green = 2131034206;
        public static int red = 2131034843;
        public static int white = 2131034858;

        private color() {
        }
    }

    public static final class drawable {
        public static int back_bg = 2131165306;
        public static int full_bg = 2131165320;
        public static int gradient_text_color = 2131165321;
        public static int graw_bg = 2131165322;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int image_out_bg = 2131165343;
        public static int left_top_bottom_bg = 2131165344;
        public static int no_pass_item = 2131165405;
        public static int not_pass = 2131165406;
        public static int pass = 2131165419;
        public static int pass_item = 2131165420;
        public static int photo_layout = 2131165421;
        public static int photo_layout_no = 2131165422;
        public static int start_take_photo = 2131165423;
        public static int white_bg = 2131165427;

        private drawable() {
        }
    }

    public static final class id {
        public static int back = 2131230807;
        public static int bottom = 2131230814;
        public static int btn_cancel = 2131230819;
        public static int btn_confirm = 2131230820;
        public static int button_3 = 2131230822;
        public static int button_4 = 2131230823;
        public static int clear = 2131230840;
        public static int data_layout = 2131230863;
        public static int dialog_message = 2131230877;
        public static int empty = 2131230902;
        public static int empty_img = 2131230903;
        public static int failed = 2131230912;
        public static int full_screen = 2131230928;
        public static int image = 2131230949;
        public static int image1 = 2131230950;
        public static int image2 = 2131230951;
        public static int imageView = 2131230952;
        public static int image_full = 2131230953;
        public static int isConnect = 2131230960;
        public static int item_number = 2131230962;
        public static int loding = 2131230976;
        public static int main = 2131230978;
        public static int middle_text = 2131231006;
        public static int number = 2131231057;
        public static int pass = 2131231084;
        public static int photo_layout = 2131231090;
        public static int photo_text = 2131231091;
        public static int photo_text2 = 2131231092;
        public static int progressBar = 2131231097;
        public static int recyclerView = 2131231103;
        public static int recyclerView4 = 2131231104;
        public static int result = 2131231106;
        public static int select_more = 2131231135;
        public static int start = 2131231165;
        public static int success_title = 2131231175;
        public static int text3_left = 2131231193;
        public static int text3_right = 2131231194;
        public static int text4_left = 2131231195;
        public static int text4_right = 2131231196;
        public static int time = 2131231211;
        public static int title = 2131231212;
        public static int title_layout = 2131231214;
        public static int top = 2131231217;
        public static int top_img = 2131231219;
        public static int view = 2131231235;
        public static int view1 = 2131231236;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_home_4 = 2131427356;
        public static int activity_item = 2131427357;
        public static int activity_main = 2131427358;
        public static int dialog_custom = 2131427375;
        public static int full_activity = 2131427376;
        public static int item_view = 2131427377;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int common_icon_arrow = 2131558400;
        public static int common_icon_back = 2131558401;
        public static int common_icon_close = 2131558402;
        public static int common_icon_delete = 2131558403;
        public static int detection_icon_photo_space = 2131558404;
        public static int detection_icon_result_selection = 2131558405;
        public static int detection_icon_take_photos = 2131558406;
        public static int detection_pic_no_record = 2131558407;
        public static int home_pic_bg = 2131558408;
        public static int home_pic_one = 2131558409;
        public static int home_pic_two = 2131558410;
        public static int ic_launcher = 2131558411;
        public static int ic_launcher_round = 2131558412;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_JML22 = 2131755097;
        public static int Theme_JML22 = 2131755560;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int device_filter = 2131886082;

        private xml() {
        }
    }
}
