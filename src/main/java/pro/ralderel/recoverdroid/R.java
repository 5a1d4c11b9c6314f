package pro.ralderel.recoverdroid;

public final class R {
    private R() {
    }

    public static final class id {
        public static int buttonDeselectAll = 2131230822;
        public static int buttonGrant = 2131230823;
        public static int buttonRecover = 2131230825;
        public static int buttonScan = 2131230826;
        public static int buttonSelectAll = 2131230827;
        public static int buttonStop = 2131230828;
        public static int buttonUpload = 2131230829;
        public static int checkSelected = 2131230840;
        public static int editSearch = 2131230901;
        public static int progressBar = 2131231093;
        public static int recyclerResults = 2131231099;
        public static int spinnerFilter = 2131231149;
        public static int switchDeepCarve = 2131231172;
        public static int switchIncludeExisting = 2131231173;
        public static int textCategory = 2131231192;
        public static int textCount = 2131231193;
        public static int textDetail = 2131231194;
        public static int textName = 2131231196;
        public static int textPermission = 2131231197;
        public static int textRecoveryFolder = 2131231198;
        public static int textRoot = 2131231199;
        public static int textSelectedCount = 2131231200;
        public static int textStatus = 2131231204;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int app_subtitle = 2131623965;
        public static int grant_access = 2131623988;
        public static int recover_selected = 2131624104;
        public static int scan_complete = 2131624105;
        public static int stop = 2131624113;
        public static int upload_url = 2131624128;

        private string() {
        }
    }

    public static final class color {
        public static int recover_on_primary = 2131035042;
        public static int recover_outline = 2131035043;
        public static int recover_primary = 2131035044;
        public static int recover_surface = 2131035045;
        public static int recover_surface_container = 2131035046;
        public static int recover_text_secondary = 2131035047;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_recover = 2131165338;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int item_recovered_file = 2131427375;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_RecoverDroid = 2131690168;

        private style() {
        }
    }
}
