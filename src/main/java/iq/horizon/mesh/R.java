package iq.horizon.mesh;

public final class R {
    private R() {}

    public static final class drawable {
        public static int horizon = 0x7f080075;
        public static int orbit   = 0x7f08008c;

        private drawable() {}
    }

    public static final class string {
        public static int directory_key  = 0x7f0d0039;
        public static int endpoint       = 0x7f0d003a;
        public static int google_web_id  = 0x7f0d0045;

        private string() {}
    }
}
