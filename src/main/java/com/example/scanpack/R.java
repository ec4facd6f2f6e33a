package com.example.scanpack;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int edit_text_background = 2131165337;
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
        public static int status_background = 2131165433;
        public static int title_background = 2131165435;
    }

    public static final class id {
        private id() {}
        public static int buttonBack = 2131230810;
        public static int buttonCapture = 2131230811;
        public static int buttonDelete = 2131230812;
        public static int buttonDrag = 2131230813;
        public static int buttonSave = 2131230815;
        public static int buttonSaveSettings = 2131230816;
        public static int buttonScan = 2131230817;
        public static int buttonSettings = 2131230818;
        public static int buttonTestConnection = 2131230819;
        public static int editNote = 2131230880;
        public static int editProduct = 2131230881;
        public static int editServerUrl = 2131230882;
        public static int editWaybill = 2131230883;
        public static int imageThumb = 2131230931;
        public static int photoCounter = 2131231054;
        public static int photoRecycler = 2131231055;
        public static int switchCloudStorage = 2131231129;
        public static int textConnectionStatus = 2131231146;
        public static int textStatus = 2131231151;
        public static int textTimestamp = 2131231152;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        public static int item_gallery_image = 2131427376;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int app_title = 2131689501;
        public static int button_capture = 2131689509;
        public static int button_save = 2131689510;
        public static int button_scan = 2131689511;
        public static int cloud_storage_desc = 2131689523;
        public static int cloud_storage_label = 2131689524;
        public static int label_note = 2131689551;
        public static int label_product = 2131689552;
        public static int label_waybill = 2131689553;
        public static int photo_count = 2131689659;
        public static int photo_deleted = 2131689660;
        public static int scan_failed = 2131689661;
        public static int scan_success = 2131689662;
        public static int settings = 2131689667;
        public static int status_ready = 2131689671;
        public static int upload_complete = 2131689672;
        public static int uploading_photo = 2131689673;
    }

    public static final class style {
        private style() {}
        public static int Theme_ScanPack = 2131755633;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
}
