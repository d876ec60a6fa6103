package com.cyralio.delegate;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c001c;
        public static int device_admin_description = 0x7f0c0024;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin_receiver = 0x7f0f0001;
        public static int network_security_config = 0x7f0f0002;
        public static int data_extraction_rules = 0x7f0f0000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0d0005;
    }
}
