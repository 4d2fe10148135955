package com.galdato.shell;

public final class R {
    public static final class xml {
        public static final int afr_service_config=0x7f090000;
        public static final int file_paths=0x7f090001;
        public static final int timezones=0x7f090002;
        public static final int usb_device_filter=0x7f090003;
        public static final int usb_device_filter_initmode=0x7f090004;
    }
    public static final class style {
        public static final int DuneShellTheme=0x7f080000;
        public static final int MPSetupFullscreenTheme=0x7f080001;
        public static final int MainTheme=0x7f080002;
        public static final int MainTheme_FwApk=0x7f080003;
        public static final int SplashTheme=0x7f080004;
        public static final int Theme_NotTransparent=0x7f080005;
        public static final int Theme_Transparent=0x7f080006;
        public static final int Theme_UsbVFDInitDialog=0x7f080007;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int hdmi_input_activity_atv_booting=0x7f070001;
        public static final int hdmi_input_activity_atv_configuring=0x7f070002;
        public static final int hdmi_input_activity_atv_error=0x7f070003;
        public static final int hdmi_input_activity_atv_initial_wizard=0x7f070004;
        public static final int hdmi_input_activity_atv_initial_wizard_wifi_alt=0x7f070005;
        public static final int hdmi_input_activity_atv_starting=0x7f070006;
        public static final int hdmi_input_label=0x7f070007;
        public static final int splash_check_internet_error_dialog_button=0x7f070008;
        public static final int splash_check_internet_error_dialog_cancel_button=0x7f070009;
        public static final int splash_check_internet_error_dialog_continue_button=0x7f07000a;
        public static final int splash_check_internet_error_dialog_key_action_message=0x7f07000b;
        public static final int splash_check_internet_error_dialog_message=0x7f07000c;
        public static final int splash_check_internet_error_dialog_title=0x7f07000d;
        public static final int splash_checking_internet=0x7f07000e;
        public static final int splash_init_done_message=0x7f07000f;
        public static final int splash_message1=0x7f070010;
        public static final int splash_message1_whale=0x7f070011;
        public static final int splash_message2=0x7f070012;
        public static final int splash_permission_info_dialog_accessibility_for_usbfip_message=0x7f070013;
        public static final int splash_permission_info_dialog_accessibility_message=0x7f070014;
        public static final int splash_permission_info_dialog_accessibility_message_generic=0x7f070015;
        public static final int splash_permission_info_dialog_overlay_message=0x7f070017;
        public static final int splash_permission_info_dialog_overlay_message_generic=0x7f070018;
        public static final int splash_permission_info_dialog_storage_access_message=0x7f070019;
        public static final int splash_permission_info_dialog_storage_access_message_generic=0x7f07001a;
        public static final int splash_permission_info_dialog_storage_manager_direct_message=0x7f07001b;
        public static final int splash_permission_info_dialog_storage_manager_indirect_message=0x7f07001c;
        public static final int splash_permission_info_dialog_storage_manager_indirect_message_2=0x7f07001d;
        public static final int splash_permission_info_dialog_storage_manager_message_generic=0x7f07001e;
        public static final int splash_player_proxy_recursion_message=0x7f070020;
        public static final int splash_skip_accessibility_for_usbfip_permission_dialog_message=0x7f070021;
        public static final int storage_detected_dialog_memory_card=0x7f070022;
        public static final int storage_detected_dialog_message=0x7f070023;
        public static final int storage_detected_dialog_open_in_app_button=0x7f070024;
        public static final int storage_detected_dialog_optical_drive=0x7f070025;
        public static final int storage_detected_dialog_title=0x7f070026;
        public static final int storage_detected_dialog_usb_storage=0x7f070027;
    }
    public static final class raw {
        public static final int stbapi_init_template=0x7f060000;
    }
    public static final class mipmap {
        public static final int banner=0x7f050000;
        public static final int ic_launcher=0x7f050001;
        public static final int ic_launcher_foreground=0x7f050002;
        public static final int ic_launcher_round=0x7f050003;
    }
    public static final class layout {
        public static final int activity_hdmi_input=0x7f040000;
        public static final int activity_main=0x7f040001;
        public static final int activity_mp_setup=0x7f040002;
        public static final int activity_splash=0x7f040003;
        public static final int activity_usb_vfdinit=0x7f040004;
    }
    public static final class id {
        public static final int VideoLayout=0x7f030000;
        public static final int activation_msg=0x7f030001;
        public static final int activation_msg2=0x7f030002;
        public static final int activation_title=0x7f030003;
        public static final int additional_status=0x7f030004;
        public static final int button=0x7f030005;
        public static final int dummy=0x7f030006;
        public static final int errors=0x7f030007;
        public static final int id_ch341a_mode=0x7f030008;
        public static final int id_fipdev_name=0x7f030009;
        public static final int image=0x7f03000a;
        public static final int imageView1=0x7f03000b;
        public static final int label=0x7f03000c;
        public static final int progressBar1=0x7f03000d;
        public static final int status=0x7f03000e;
        public static final int text=0x7f03000f;
        public static final int textView1=0x7f030010;
        public static final int textView2=0x7f030011;
        public static final int textView3=0x7f030012;
        public static final int textView4=0x7f030013;
        public static final int title=0x7f030014;
    }
    public static final class drawable {
        public static final int atv_rc=0x7f020000;
        public static final int progresscolor=0x7f020001;
        public static final int splash_background=0x7f020002;
        public static final int splash_bg=0x7f020003;
    }
    public static final class color {
        public static final int black=0x7f010000;
        public static final int gray=0x7f010001;
        public static final int ic_launcher_background=0x7f010002;
        public static final int white=0x7f010003;
    }
}
