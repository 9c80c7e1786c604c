package cn.com.lorvatix.sdk;

public final class R {
    private R() {
    }

    /**
     * 字符串资源
     */
    public final static class string {
        /**
         * 应用程序名称
         */
        public static final int app_name = 0x7f0b001f;

        private string() {
        }
    }
}
