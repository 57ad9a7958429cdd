package com.melnelia.finova.customerapp;

public final class R {

    public static final class color {
        public static int black = 2131099681;
        public static int ic_abhiyan_background = 2131099776;
        public static int ic_anupam_fin_background = 2131099777;
        public static int ic_batfin_background = 2131099778;
        public static int ic_irep_launcher_background = 2131099779;
        public static int ic_launcher1_background = 2131099780;
        public static int ic_launcher3_background = 2131099781;
        public static int ic_launcher4_background = 2131099782;
        public static int ic_launcher5_background = 2131099783;
        public static int ic_launcher_background = 2131099784;
        public static int ic_launcher_choice1_background = 2131099785;
        public static int ic_launcher_pavanamfin_background = 2131099786;
        public static int ic_launcher_radianfinserv_background = 2131099787;
        public static int ic_lifc_logo_background = 2131099788;
        public static int ic_lionlender_logo_background = 2131099789;
        public static int ic_sg_finserve_background = 2131099790;
        public static int ic_synofinicon11_background = 2131099791;
        public static int ic_synofinicon_background = 2131099792;
        public static int ic_viksit_background = 2131099793;
        public static int progress = 2131100308;
        public static int purple_200 = 2131100309;
        public static int purple_500 = 2131100310;
        public static int purple_700 = 2131100311;
        public static int teal_200 = 2131100324;
        public static int teal_700 = 2131100325;
        public static int white = 2131100328;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_action_name = 2131230928;
        public static int ic_camera = 2131230937;
        public static int ic_close = 2131230940;
        public static int ic_close_icon = 2131230941;
        public static int ic_launcher_background = 2131230977;
        public static int ic_launcher_foreground = 2131230978;
        public static int ic_lifc_splash_screen_final = 2131230979;
        public static int ic_lionlender_splash_screen = 2131230980;
        public static int ic_sg_splash_screen_final = 2131231123;
        public static int ic_splash_sg_finserve = 2131231124;
        public static int ic_stat_name = 2131231125;
        public static int ic_synofinsplash1 = 2131231126;
        public static int ic_tick = 2131231127;
        public static int splash_screen = 2131231275;
        public static int sssss = 2131231276;

        private drawable() {
        }
    }

    public static final class id {
        public static int SHOW_PROGRESS = 2131296266;
        public static int camera_bottom_bar = 2131296377;
        public static int camera_preview_container = 2131296378;
        public static int capture_button = 2131296381;
        public static int closeIcon = 2131296421;
        public static int close_button = 2131296422;
        public static int close_preview_button = 2131296423;
        public static int get_base64_button = 2131296511;
        public static int liveness_hint = 2131296561;
        public static int preview_image = 2131296714;
        public static int rectangle_overlay = 2131296720;
        public static int rotate_button = 2131296727;
        public static int splash_container = 2131296773;
        public static int webview = 2131296869;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_camera1 = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_splash = 2131492894;
        public static int activity_splash_sg = 2131492895;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_abhiyan = 2131623936;
        public static int ic_abhiyan_foreground = 2131623937;
        public static int ic_abhiyan_round = 2131623938;
        public static int ic_anupam_fin = 2131623939;
        public static int ic_anupam_fin_foreground = 2131623940;
        public static int ic_anupam_fin_round = 2131623941;
        public static int ic_batfin = 2131623942;
        public static int ic_batfin_foreground = 2131623943;
        public static int ic_batfin_round = 2131623944;
        public static int ic_irep_launcher = 2131623945;
        public static int ic_irep_launcher_foreground = 2131623946;
        public static int ic_irep_launcher_round = 2131623947;
        public static int ic_launcher = 2131623948;
        public static int ic_launcher3 = 2131623949;
        public static int ic_launcher3_foreground = 2131623950;
        public static int ic_launcher3_round = 2131623951;
        public static int ic_launcher_choice1 = 2131623952;
        public static int ic_launcher_choice1_foreground = 2131623953;
        public static int ic_launcher_choice1_round = 2131623954;
        public static int ic_launcher_foreground = 2131623955;
        public static int ic_launcher_pavanamfin = 2131623956;
        public static int ic_launcher_pavanamfin_foreground = 2131623957;
        public static int ic_launcher_pavanamfin_round = 2131623958;
        public static int ic_launcher_radianfinserv = 2131623959;
        public static int ic_launcher_radianfinserv_foreground = 2131623960;
        public static int ic_launcher_radianfinserv_round = 2131623961;
        public static int ic_launcher_round = 2131623962;
        public static int ic_lifc_logo = 2131623963;
        public static int ic_lifc_logo_foreground = 2131623964;
        public static int ic_lifc_logo_round = 2131623965;
        public static int ic_lionlender_logo = 2131623966;
        public static int ic_lionlender_logo_foreground = 2131623967;
        public static int ic_lionlender_logo_round = 2131623968;
        public static int ic_sg_finserve = 2131623969;
        public static int ic_sg_finserve_foreground = 2131623970;
        public static int ic_sg_finserve_round = 2131623971;
        public static int ic_synofinicon = 2131623972;
        public static int ic_synofinicon11 = 2131623973;
        public static int ic_synofinicon11_foreground = 2131623974;
        public static int ic_synofinicon11_round = 2131623975;
        public static int ic_synofinicon_foreground = 2131623976;
        public static int ic_synofinicon_round = 2131623977;
        public static int ic_viksit = 2131623978;
        public static int ic_viksit_foreground = 2131623979;
        public static int ic_viksit_round = 2131623980;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int splash_screen = 2131755009;
        public static int splash_sg_finserve = 2131755010;
        public static int sssss = 2131755011;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int gcm_defaultSenderId = 2131820664;
        public static int google_api_key = 2131820665;
        public static int google_app_id = 2131820666;
        public static int google_crash_reporting_api_key = 2131820667;
        public static int google_storage_bucket = 2131820668;
        public static int kyc_blink_now = 2131820672;
        public static int kyc_blink_start = 2131820673;
        public static int kyc_euler_x = 2131820674;
        public static int kyc_euler_y = 2131820675;
        public static int kyc_euler_z = 2131820676;
        public static int kyc_face_adjust = 2131820677;
        public static int kyc_face_align = 2131820678;
        public static int kyc_face_ready = 2131820679;
        public static int kyc_face_small = 2131820680;
        public static int kyc_multiple_faces = 2131820681;
        public static int kyc_no_face = 2131820682;
        public static int kyc_open_eyes_again = 2131820683;
        public static int kyc_open_eyes_for_blink = 2131820684;
        public static int kyc_out_of_guide = 2131820685;
        public static int project_id = 2131820804;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_CustomerAP = 2131886164;
        public static int Theme_CustomerAP = 2131886616;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int notification_listener_service = 2132017155;

        private xml() {
        }
    }

    private R() {
    }
}
