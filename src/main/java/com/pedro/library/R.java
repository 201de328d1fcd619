package com.pedro.library;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int aspectRatioMode = 0x7f040046;
        public static int isFlipHorizontal = 0x7f040267;
        public static int isFlipVertical = 0x7f040268;

        private attr() {
        }
    }

    public static final class id {
        public static int adjust = 0x7f0a0048;
        public static int fill = 0x7f0a0116;
        public static int none = 0x7f0a01ad;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] OpenGlView;
        public static int OpenGlView_aspectRatioMode;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;

        static {
            OpenGlView = new int[]{0x7f040046, 0x7f040267, 0x7f040268};
            OpenGlView_aspectRatioMode = 0;
        }

        private styleable() {
        }
    }
}
