package jp.dradania.ht.osupdateservice;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f060000;
    }
    public static final class drawable {
        public static final int ic_menu_ioc=0x7f020000;
        public static final int ic_menu_net=0x7f020001;
        public static final int ic_menu_sd=0x7f020002;
        public static final int ic_menu_settings=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int iconx=0x7f020005;
    }
    public static final class id {
        public static final int rowtext=0x7f080000;
    }
    public static final class layout {
        public static final int versionlist=0x7f030000;
    }
    public static final class string {
        public static final int app_label=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int available_storage=0x7f05003a;
        public static final int cancel=0x7f050007;
        public static final int excute=0x7f050008;
        public static final int clear_install_doing=0x7f050011;
        public static final int close=0x7f050013;
        public static final int retry=0x7f050014;
        public static final int update_confirming=0x7f050009;
        public static final int menu_settings=0x7f050027;
        public static final int menu_update_system=0x7f050026;
        public static final int update_confirm_message_sd=0x7f05002e;
        public static final int sd_cancel_message=0x7f050030;
        public static final int sd_cancel_title=0x7f05002f;
        public static final int sd_file_memory_error_message=0x7f050033;
        public static final int con_type=0x7f050036;
        public static final int con_type_http=0x7f050037;
        public static final int con_type_ftp=0x7f050038;
        public static final int sethttp_port=0x7f050039;
        public static final int copying=0x7f05003e;
        public static final int decide=0x7f050020;
        public static final int error_code=0x7f05001f;
        public static final int confirm=0x7f050012;
        public static final int title_menu=0x7f05002a;
        public static final int input_storage=0x7f05003b;
        public static final int zipping=0x7f05003f;
        public static final int unzipping=0x7f050040;
        public static final int unzip_fail=0x7f05004a;
        public static final int copy_fail=0x7f050044;
        public static final int update_confirm=0x7f050003;
        public static final int download_cancel_message=0x7f050029;
        public static final int download_cancel_title=0x7f050028;
        public static final int menu_update_system_sd=0x7f05002d;
        public static final int pleaseWait=0x7f05003d;
        public static final int download_file_memory_error_message=0x7f05001d;
        public static final int download_error_title=0x7f05001b;
        public static final int delete_fail=0x7f050041;
        public static final int sd_error_message=0x7f050034;
        public static final int service_targetinfolist_error_message=0x7f050019;
        public static final int menu_update_system_web=0x7f050035;
        public static final int download_error_message=0x7f05001e;
        public static final int sd_error_title=0x7f050031;
        public static final int deleting=0x7f05003c;
        public static final int connection_error_title=0x7f05000a;
        public static final int connection_error_message=0x7f05000c;
        public static final int connection_general_error_message=0x7f05000b;
        public static final int copy_some_fail=0x7f050045;
        public static final int copy_success=0x7f050046;
        public static final int date_and_time=0x7f050047;
        public static final int date_and_time_settings_title_setup_wizard=0x7f050048;
        public static final int date_year_wrong=0x7f050049;
        public static final int delete_some_fail=0x7f050042;
        public static final int delete_success=0x7f050043;
        public static final int login_error_message=0x7f05000d;
        public static final int service_error_title=0x7f050018;
        public static final int service_versionconfirm_error_message=0x7f05001a;
        public static final int setftp_ftpname=0x7f050021;
        public static final int setftp_password=0x7f050024;
        public static final int setftp_port=0x7f050022;
        public static final int setftp_username=0x7f050023;
        public static final int setting=0x7f050010;
        public static final int setting_ftp=0x7f050025;
        public static final int system_update=0x7f050002;
        public static final int system_update_disp_message=0x7f050017;
        public static final int system_update_disp_message_sd=0x7f05002b;
        public static final int system_update_excute=0x7f050004;
        public static final int system_update_need_message=0x7f050016;
        public static final int system_update_need_message_title=0x7f050015;
        public static final int system_update_notneed_message=0x7f05000f;
        public static final int system_update_notneed_title=0x7f05000e;
        public static final int system_update_restart_confirm=0x7f050005;
        public static final int system_update_sd=0x7f05002c;
        public static final int update_confirm_message=0x7f050006;
        public static final int version_file_download_error_message=0x7f05001c;
        public static final int version_file_sd_error_message=0x7f050032;
    }
    public static final class style {
        public static final int app_themex=0x7f070001;
        public static final int base_theme=0x7f070000;
        public static final int app_theme=0x7f070002;
    }
    public static final class xml {
        public static final int ftpsetting=0x7f040000;
    }
}
