package com.seltavik.cctv;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;
        public static int slide_in_left = 2130772014;
        public static int slide_in_right = 2130772015;
        public static int slide_out_left = 2130772016;
        public static int slide_out_right = 2130772017;
    }

    public static final class array {
        private array() {}

        public static int quality_labels = 2130903041;
        public static int quality_values = 2130903042;
        public static int segment_labels = 2130903043;
        public static int segment_values = 2130903044;
    }

    public static final class color {
        private color() {}

        public static int background = 2131099677;
        public static int black = 2131099682;
        public static int error = 2131099739;
        public static int error_container = 2131099742;
        public static int nav_color = 2131100406;
        public static int on_background = 2131100410;
        public static int on_error = 2131100411;
        public static int on_primary = 2131100412;
        public static int on_primary_container = 2131100413;
        public static int on_secondary = 2131100414;
        public static int on_secondary_container = 2131100415;
        public static int on_success = 2131100416;
        public static int on_surface = 2131100417;
        public static int on_surface_variant = 2131100418;
        public static int on_warning = 2131100419;
        public static int outline = 2131100420;
        public static int outline_variant = 2131100421;
        public static int primary = 2131100423;
        public static int primary_container = 2131100424;
        public static int ripple = 2131100433;
        public static int scrim = 2131100436;
        public static int secondary = 2131100437;
        public static int secondary_container = 2131100438;
        public static int status_offline = 2131100443;
        public static int status_online = 2131100444;
        public static int status_recording = 2131100445;
        public static int status_streaming = 2131100446;
        public static int success = 2131100447;
        public static int success_container = 2131100448;
        public static int surface = 2131100449;
        public static int surface_variant = 2131100450;
        public static int warning = 2131100459;
        public static int warning_container = 2131100460;
        public static int white = 2131100461;
    }

    public static final class dimen {
        private dimen() {}

        public static int avatar_size = 2131165266;
        public static int avatar_size_large = 2131165267;
        public static int bottom_nav_height = 2131165268;
        public static int btn_corner_radius = 2131165269;
        public static int btn_height = 2131165270;
        public static int btn_padding_horizontal = 2131165271;
        public static int card_corner_radius = 2131165272;
        public static int card_elevation = 2131165273;
        public static int card_elevation_pressed = 2131165274;
        public static int card_margin = 2131165275;
        public static int card_padding = 2131165276;
        public static int fab_size = 2131165374;
        public static int fab_size_small = 2131165375;
        public static int icon_size = 2131165386;
        public static int icon_size_large = 2131165387;
        public static int icon_size_xlarge = 2131165388;
        public static int input_corner_radius = 2131165389;
        public static int input_height = 2131165390;
        public static int input_padding_horizontal = 2131165391;
        public static int spacing_lg = 2131166033;
        public static int spacing_md = 2131166034;
        public static int spacing_sm = 2131166035;
        public static int spacing_xl = 2131166036;
        public static int spacing_xs = 2131166037;
        public static int spacing_xxl = 2131166038;
        public static int status_dot_size = 2131166039;
        public static int status_dot_size_small = 2131166040;
        public static int text_body = 2131166041;
        public static int text_body_small = 2131166042;
        public static int text_caption = 2131166043;
        public static int text_display = 2131166044;
        public static int text_headline = 2131166045;
        public static int text_subtitle = 2131166046;
        public static int toolbar_height = 2131166047;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_menu_item = 2131230841;
        public static int bg_pulse_ring = 2131230842;
        public static int bg_recording_dot = 2131230843;
        public static int circle_avatar = 2131230852;
        public static int dot_offline = 2131230858;
        public static int dot_online = 2131230859;
        public static int dot_streaming = 2131230860;
        public static int ic_camera = 2131230949;
        public static int ic_home = 2131230952;
        public static int ic_launcher_background = 2131230954;
        public static int ic_launcher_foreground = 2131230955;
        public static int ic_record = 2131230963;
        public static int ic_user = 2131230965;
        public static int ic_user_avatar = 2131230966;
    }

    public static final class id {
        private id() {}

        public static int bindProgress = 2131361887;
        public static int bottomNav = 2131361890;
        public static int btnAdd = 2131361895;
        public static int btnAddDevice = 2131361896;
        public static int btnAddEmpty = 2131361897;
        public static int btnAuth = 2131361898;
        public static int btnBack = 2131361899;
        public static int btnBackFromAuth = 2131361900;
        public static int btnBackToMode = 2131361901;
        public static int btnBind = 2131361902;
        public static int btnBindThisDevice = 2131361903;
        public static int btnCameraMode = 2131361904;
        public static int btnClear = 2131361905;
        public static int btnCopy = 2131361906;
        public static int btnDelete = 2131361907;
        public static int btnEdit = 2131361908;
        public static int btnFlash = 2131361909;
        public static int btnJustView = 2131361910;
        public static int btnLoginAndBind = 2131361911;
        public static int btnLogout = 2131361912;
        public static int btnPlayback = 2131361913;
        public static int btnPreviewToggle = 2131361914;
        public static int btnRecord = 2131361915;
        public static int btnRefresh = 2131361916;
        public static int btnRegisterAndBind = 2131361917;
        public static int btnRetry = 2131361918;
        public static int btnSnapshot = 2131361919;
        public static int btnSpeed = 2131361920;
        public static int btnSwitchCamera = 2131361921;
        public static int btnTimeSeek = 2131361922;
        public static int btnViewerMode = 2131361923;
        public static int card = 2131361929;
        public static int contentLayout = 2131361954;
        public static int emptyState = 2131362004;
        public static int emptyView = 2131362005;
        public static int errorOverlay = 2131362011;
        public static int etPassword = 2131362012;
        public static int etPassword2 = 2131362013;
        public static int etSearch = 2131362014;
        public static int etUsername = 2131362015;
        public static int fabStream = 2131362068;
        public static int fragmentContainer = 2131362086;
        public static int inputPassword = 2131362116;
        public static int inputPassword2 = 2131362117;
        public static int inputUsername = 2131362118;
        public static int itemClipRoot = 2131362123;
        public static int ivQRCode = 2131362125;
        public static int menuChangePwd = 2131362168;
        public static int menuDeviceManage = 2131362172;
        public static int menuDownload = 2131362169;
        public static int menuLogs = 2131362170;
        public static int menuSettings = 2131362171;
        public static int nav_camera = 2131362206;
        public static int nav_home = 2131362207;
        public static int nav_my = 2131362208;
        public static int playerView = 2131362260;
        public static int previewOverlay = 2131362268;
        public static int previewView = 2131362269;
        public static int progressBar = 2131362270;
        public static int progressGlobal = 2131362271;
        public static int pulseIndicator = 2131362274;
        public static int qrProgress = 2131362275;
        public static int recIndicator = 2131362278;
        public static int recyclerClips = 2131362280;
        public static int recyclerSettings = 2131362281;
        public static int recyclerView = 2131362282;
        public static int refreshLayout = 2131362284;
        public static int sliderWidget = 2131362329;
        public static int statusDot = 2131362355;
        public static int switchWidget = 2131362363;
        public static int tabLayout = 2131362364;
        public static int toolbar = 2131362401;
        public static int topBar = 2131362403;
        public static int tvAuthTitle = 2131362414;
        public static int tvBattery = 2131362415;
        public static int tvBindStatus = 2131362416;
        public static int tvCurrent = 2131362417;
        public static int tvDeviceCount = 2131362418;
        public static int tvEmpty = 2131362419;
        public static int tvError = 2131362420;
        public static int tvKey = 2131362421;
        public static int tvLogs = 2131362422;
        public static int tvName = 2131362423;
        public static int tvRecordLabel = 2131362424;
        public static int tvResolution = 2131362425;
        public static int tvSize = 2131362426;
        public static int tvStatus = 2131362427;
        public static int tvStorage = 2131362428;
        public static int tvStreamLabel = 2131362429;
        public static int tvSummary = 2131362430;
        public static int tvTitle = 2131362431;
        public static int tvToggle = 2131362432;
        public static int tvUsername = 2131362433;
        public static int tvValue = 2131362434;
        public static int viewFlipper = 2131362442;
    }

    public static final class layout {
        private layout() {}

        public static int activity_device_manage = 2131558428;
        public static int activity_log = 2131558429;
        public static int activity_login = 2131558430;
        public static int activity_main = 2131558431;
        public static int activity_playback = 2131558432;
        public static int activity_player = 2131558433;
        public static int activity_settings = 2131558434;
        public static int fragment_camera = 2131558463;
        public static int fragment_me = 2131558464;
        public static int fragment_monitor = 2131558465;
        public static int item_clip_thumb = 2131558469;
        public static int item_device = 2131558470;
        public static int item_manage_device = 2131558471;
        public static int item_setting = 2131558472;
        public static int layout_login_auth = 2131558473;
        public static int layout_login_bind = 2131558474;
        public static int layout_login_bind_prompt = 2131558475;
        public static int layout_login_mode_select = 2131558476;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 2131689472;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131951644;
        public static int device_manage_title = 2131951664;
        public static int playback_title = 2131951833;
        public static int settings = 2131951839;
        public static int settings_title = 2131951840;
        public static int start_record = 2131951843;
        public static int start_stream = 2131951844;
        public static int stop_record = 2131951846;
        public static int stop_stream = 2131951847;
        public static int switch_camera = 2131951849;
    }

    public static final class style {
        private style() {}

        public static int ShapeAppearance_CCTV_Large = 2132017557;
        public static int ShapeAppearance_CCTV_Medium = 2132017558;
        public static int ShapeAppearance_CCTV_Small = 2132017559;
        public static int Theme_CCTV = 2132017769;
        public static int Widget_CCTV_Button_Primary = 2132018037;
        public static int Widget_CCTV_Button_Secondary = 2132018038;
        public static int Widget_CCTV_Button_Text = 2132018039;
        public static int Widget_CCTV_Card = 2132018040;
        public static int Widget_CCTV_Card_Clickable = 2132018041;
        public static int Widget_CCTV_FAB_Primary = 2132018042;
        public static int Widget_CCTV_FAB_Secondary = 2132018043;
        public static int Widget_CCTV_MenuItem = 2132018044;
        public static int Widget_CCTV_TabLayout = 2132018045;
        public static int Widget_CCTV_TextInput = 2132018046;
        public static int Widget_CCTV_Toolbar = 2132018047;
    }
}
