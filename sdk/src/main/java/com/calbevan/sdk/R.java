package com.calbevan.sdk;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int notInstalled_Message=0x7f020001;
        public static final int notInstalled_NegativeButton=0x7f020003;
        public static final int notInstalled_PositiveButton=0x7f020002;
        public static final int notInstalled_Title=0x7f020000;
        public static final int notInstalled_UpgradeButton=0x7f020004;
        public static final int notInstalled_UpgradeMessage=0x7f020005;
        public static final int notInstalled_UpgradePositiveButton=0x7f020006;
        public static final int notRunning_Message=0x7f020008;
        public static final int notRunning_NegativeButton=0x7f02000a;
        public static final int notRunning_PositiveButton=0x7f020009;
        public static final int notRunning_Title=0x7f020007;
        public static final int timeout_Message=0x7f02000c;
        public static final int timeout_NegativeButton=0x7f02000e;
        public static final int timeout_PositiveButton=0x7f02000d;
        public static final int timeout_Title=0x7f02000b;
    }
}
