package com.galsanix.droid2droid;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int progress=0x7f020001;
    }
    public static final class id {
        public static final int Button01=0x7f050003;
        public static final int ImageView01=0x7f05000d;
        public static final int LinearLayout01=0x7f050000;
        public static final int LinearLayout02=0x7f050001;
        public static final int LinearLayout03=0x7f050009;
        public static final int LinearLayout04=0x7f050006;
        public static final int LinearLayout05=0x7f050005;
        public static final int ListView01=0x7f05000c;
        public static final int SurfaceView01=0x7f050004;
        public static final int TextView01=0x7f050002;
        public static final int TextView02=0x7f050008;
        public static final int TextView03=0x7f05000a;
        public static final int TextView04=0x7f05000b;
        public static final int TextView05=0x7f050007;
    }
    public static final class layout {
        public static final int game=0x7f030000;
        public static final int list=0x7f030001;
        public static final int main=0x7f030002;
        public static final int notification=0x7f030003;
        public static final int phone_num_dialog=0x7f030004;
        public static final int send_invitation_dialog=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
