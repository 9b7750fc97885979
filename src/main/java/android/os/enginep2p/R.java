package android.os.enginep2p;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int main = 2131362179;
        public static int channel_panel = 2131361936;

        public static int live_wave = 2131362175;
        public static int bar1 = 2131361893;
        public static int bar2 = 2131361894;
        public static int bar3 = 2131361895;
        public static int txtTitle = 2131362471;
        public static int txtCachePercent = 2131362465;
        public static int progressCache = 2131362311;
        public static int txtLabel = 2131362468;
        public static int txtChannel = 2131362467;
        public static int txtCacheValue = 2131362466;
        public static int playerView = 2131362304;
        public static int cardRoot = 2131361924;
        public static int rootDialog = 2131362325;
        public static int btnClose = 2131361910;
        public static int panelContainer = 2131362291;
        public static int txtSubtitle = 2131362470;

        public static int diagStatus = 2131362001;

        public static int imgHeaderIcon = 2131362147;

        public static int diagPrimaryPanel = 2131361998;

        public static int diagBuffer100 = 2131361976;
        public static int diagBufferProgress = 2131361977;
        public static int diagUpdated = 2131362002;

        public static int diagExoAhead = 2131361988;

        public static int diagBufferingCount = 2131361978;

        public static int diagChannel = 2131361981;

        public static int diagDropped = 2131361984;

        public static int diagEngineBuffer = 2131361985;

        public static int diagEngineBufferSub = 2131361986;

        public static int diagOnlineTime = 2131361991;

        public static int diagConnectedPeers = 2131361982;

        public static int diagConnectedPeersSub = 2131361983;

        public static int diagPlayer100 = 2131361997;

        public static int diagRecovery = 2131361999;

        public static int diagSessionHealth = 2131362000;

        public static int cardUpload = 2131361926;

        public static int diagUploadRate = 2131362003;

        public static int diagUploadRateSub = 2131362004;

        public static int cardDownload = 2131361921;

        public static int diagPeerRate = 2131361994;

        public static int diagPeerRateSub = 2131361995;

        public static int cardBlocks = 2131361918;

        public static int diagOriginatorRate = 2131361992;

        public static int diagOriginatorRateSub = 2131361993;

        public static int btnDiagClose = 2131361911;
        public static int btnDiagDelete = 2131361912;
        public static int btnDiagExport = 2131361913;

        public static int diagBufferingLost = 2131361980;
        public static int txtStatus = 2131362469;

        public static int txtValue = 2131362473;
        public static int cardPeers = 2131361922;
        public static int cardCache = 2131361920;
        public static int iv_movie = 2131362159;

        public static int fd_movie_card = 2131362094;

        public static int splash_progress = 2131362372;
        public static int splash_status = 2131362376;
        public static int splash_retry = 2131362373;

        public static int splash_server_2 = 2131362374;
        public static int splash_server_7 = 2131362375;

        public static int bg_tag = 2131361902;
        public static int image_tag = 2131362145;
        public static int tv_movie_title = 2131362463;
        public static int tv_number = 2131362464;
        public static int txtUpdated = 2131362472;
        public static int txtepg = 2131362474;
        public static int imgCache = 2131362146;
        public static int imgIcon = 2131362148;
        public static int tag_bar_animator = 2131362406;
        public static int tag_logo_url = 2131362408;
        public static int tag_pos = 2131362412;
        public static int tag_sound_gif_loaded = 2131362414;
        public static int text_container = 2131362428;
        public static int playback = 2131362303;

        public static int cardBuffer = 2131361919;
        public static int cardProxy = 2131361923;
        public static int cardStatus = 2131361925;
        public static int diagBufferingLast = 2131361979;
        public static int diagErrors = 2131361987;
        public static int diagExoState = 2131361989;
        public static int diagLongestBuffering = 2131361990;
        public static int diagPeerTopology = 2131361996;
        public static int rv = 2131362328;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428;
        public static int activity_splash = 2131558429;
        public static int dialog_p2p_monitor = 2131558447;
        public static int dialog_live_diagnostics = 2131558446;
        public static int row_live = 2131558525;
        public static int item_p2p_card_simple = 2131558461;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_diag_badge = 2131230842;
        public static int bg_diag_button = 2131230843;
        public static int bg_diag_button_danger = 2131230844;
        public static int bg_diag_card = 2131230845;
        public static int bg_diag_panel = 2131230846;
        public static int bg_p2p_card = 2131230847;
        public static int bg_p2p_close = 2131230848;
        public static int bg_p2p_dot = 2131230849;
        public static int bg_p2p_icon_circle = 2131230850;
        public static int bg_p2p_panel = 2131230851;
        public static int bg_server_choice = 2131230852;
        public static int focused_item_live = 2131230948;
        public static int ic_launcher_background = 2131230961;
        public static int ic_launcher_foreground = 2131230962;
        public static int icon_colorful_function_update_f = 2131230972;
        public static int progress_diag_buffer = 2131231106;
        public static int progress_p2p_cache = 2131231107;
    }

    public static final class color {
        private color() {}
        public static int amarelo_borda = 2131099675;
        public static int azul_borda = 2131099678;
        public static int azul_borda2 = 2131099679;
        public static int azul_borda3 = 2131099680;
        public static int azul_borda4 = 2131099681;
        public static int azul_borda5 = 2131099682;
        public static int azul_borda6 = 2131099683;
        public static int azulfocu = 2131099684;
        public static int black = 2131099689;
        public static int tve1 = 2131100625;
        public static int txt_list = 2131100626;
        public static int txtfocus = 2131100627;
        public static int white = 2131100628;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
        public static int splash_channels_error = 2131820791;
        public static int splash_choose_server = 2131820792;
        public static int splash_loading_channels = 2131820793;
        public static int splash_retry = 2131820794;
        public static int splash_select_server_hint = 2131820795;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_EngineP2p = 2131886168;
        public static int Theme_EngineP2p = 2131886798;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
