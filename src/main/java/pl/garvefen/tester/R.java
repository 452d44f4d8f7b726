package pl.garvefen.tester;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_Cien = 0x7f0a000a;
        private style() {}
    }

    public static final class drawable {
        public static int ic_cien = 0x7f050006;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int installer_paths = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;
        public static int update_paths = 0x7f0c0003;
        private xml() {}
    }
}
