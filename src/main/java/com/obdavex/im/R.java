package com.obdavex.im;

public final class R {
    
    public static final class drawable {
        // Icons
        public static int ic_launcher_foreground = 0x7f040010;
        public static int ic_lock = 0x7f040011;
        public static int ic_chat = 0x7f040009;
        public static int ic_person = 0x7f040017;
        public static int ic_people = 0x7f040016;
        
        public static int ic_back = 0x7f040001;
        public static int ic_key = 0x7f04000e;
        public static int ic_keyboard = 0x7f04000f;
        public static int ic_refresh = 0x7f040019;
        public static int ic_bell = 0x7f040002;
        public static int ic_logout = 0x7f040012;
        public static int ic_add = 0x7f040000;
        public static int ic_send = 0x7f04001a;
        public static int ic_check = 0x7f04000a;
        
        public static int ic_file = 0x7f04000d;
        public static int ic_media = 0x7f040013;
        public static int ic_copy = 0x7f04000c;
        public static int ic_close = 0x7f04000b;
        public static int ic_plus = 0x7f040018;
        public static int ic_mic = 0x7f040014;
        public static int ic_notification = 0x7f040015;
        
        private drawable() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class color {
        public static int brand = 0x7f020002;
        public static int window_bg = 0x7f02000a;
        public static int ic_launcher_background = 0x7f020005;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int service_channel = 0x7f090052;
        public static int push_channel = 0x7f09004d;
        public static int message_channel_desc = 0x7f09004a;
        public static int service_channel_desc = 0x7f090053;
        public static int push_channel_desc = 0x7f09004e;
        public static int message_channel = 0x7f090049;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
        private xml() {}
    }

    public static final class style {
        public static int Theme_Obdavex = 0x7f0a000a;
        private style() {}
    }
    
    private R() {}
}
