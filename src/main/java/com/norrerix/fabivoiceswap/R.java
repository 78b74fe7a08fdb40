package com.norrerix.fabivoiceswap;

public final class R {

    private R() { }

    public static final class color {
        public static final int bg;
        public static final int black;
        public static final int neon;
        public static final int white;

        private color() { }

        static {
            bg = 2131034145;
            black = 2131034146;
            neon = 2131034830;
            white = 2131034855;
        }
    }

    public static final class drawable {
        public static final int bg_btn_dark;
        public static final int bg_btn_green;
        public static final int bg_btn_orange;
        public static final int bg_btn_outline_green;
        public static final int bg_btn_purple;
        public static final int bg_card;
        public static final int bg_card_howto;
        public static final int bg_card_premium;
        public static final int bg_step;
        public static final int logo_fabi;
        public static final int splash_glow;
        public static final int splash_logo;

        private drawable() { }

        static {
            bg_btn_dark = 2131165305;
            bg_btn_green = 2131165306;
            bg_btn_orange = 2131165307;
            bg_btn_outline_green = 2131165308;
            bg_btn_purple = 2131165309;
            bg_card = 2131165310;
            bg_card_howto = 2131165311;
            bg_card_premium = 2131165312;
            bg_step = 2131165313;
            logo_fabi = 2131165340;
            splash_glow = 2131165412;
            splash_logo = 2131165413;
        }
    }

    public static final class id {
        public static final int btnBusiness;
        public static final int btnCanal;
        public static final int btnCopiarPix;
        public static final int btnPickAudio;
        public static final int btnPlanoAnual;
        public static final int btnPlanoMensal;
        public static final int btnPlanoTrimestral;
        public static final int btnRefresh;
        public static final int btnShare;
        public static final int btnSwap;
        public static final int btnTutorial;
        public static final int btnVerificarPix;
        public static final int btnWhatsApp;
        public static final int cardPlan;
        public static final int cardStatus;
        public static final int glowView;
        public static final int imgLogo;
        public static final int imgQrPix;
        public static final int progressBar;
        public static final int splashLoading;
        public static final int splashLogo;
        public static final int splashProgress;
        public static final int splashRoot;
        public static final int splashSub;
        public static final int splashTagline;
        public static final int statusText;
        public static final int txtPixInfo;
        public static final int txtPlanBadge;
        public static final int txtPlanDetail;

        private id() { }

        static {
            btnBusiness = 2131230808;
            btnCanal = 2131230809;
            btnCopiarPix = 2131230810;
            btnPickAudio = 2131230811;
            btnPlanoAnual = 2131230812;
            btnPlanoMensal = 2131230813;
            btnPlanoTrimestral = 2131230814;
            btnRefresh = 2131230815;
            btnShare = 2131230816;
            btnSwap = 2131230817;
            btnTutorial = 2131230818;
            btnVerificarPix = 2131230819;
            btnWhatsApp = 2131230820;
            cardPlan = 2131230823;
            cardStatus = 2131230824;
            glowView = 2131230911;
            imgLogo = 2131230928;
            imgQrPix = 2131230929;
            progressBar = 2131231040;
            splashLoading = 2131231104;
            splashLogo = 2131231105;
            splashProgress = 2131231106;
            splashRoot = 2131231107;
            splashSub = 2131231108;
            splashTagline = 2131231109;
            statusText = 2131231125;
            txtPixInfo = 2131231176;
            txtPlanBadge = 2131231177;
            txtPlanDetail = 2131231178;
        }
    }

    public static final class layout {
        public static final int activity_main;
        public static final int activity_splash;

        private layout() { }

        static {
            activity_main = 2131427356;
            activity_splash = 2131427357;
        }
    }

    public static final class mipmap {
        public static final int ic_launcher;
        public static final int ic_launcher_background;
        public static final int ic_launcher_foreground;
        public static final int ic_launcher_round;

        private mipmap() { }

        static {
            ic_launcher = 2131558400;
            ic_launcher_background = 2131558401;
            ic_launcher_foreground = 2131558402;
            ic_launcher_round = 2131558403;
        }
    }

    public static final class string {
        public static final int app_name;

        private string() { }

        static {
            app_name = 2131689500;
        }
    }

    public static final class xml {
        public static final int backup_rules;
        public static final int data_extraction_rules;

        private xml() { }

        static {
            backup_rules = 2131886080;
            data_extraction_rules = 2131886081;
        }
    }

    public static final class style {
        public static final int AppTheme;
        public static final int Theme_FabiVoiceSwap;
        public static final int Theme_FabiVoiceSwap_Splash;

        private style() { }

        static {
            AppTheme = 2131755017;
            Theme_FabiVoiceSwap = 2131755551;
            Theme_FabiVoiceSwap_Splash = 2131755552;
        }
    }
}
