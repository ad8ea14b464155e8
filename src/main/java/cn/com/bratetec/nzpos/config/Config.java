/*
 * Chooses the web page URL the app loads: Vue.mode() picks one of two hosts from the resource
 * flags, and getResourceUrl appends a fixed route path to that host.
 */
package cn.com.bratetec.nzpos.config;

public class Config {

    public static boolean WEB_RESOURCE_FROM_FILE;
    private static final boolean WEB_RESOURCE_FROM_ASSET = false;
    public static final boolean DEBUG = false;// 调试模式： true 采用调试模式

    @Deprecated
    public static final String VUE_INCLUDE = "vue_include";


    /**
     * Vue路由配置
     */
    public static class Vue {

        private static final String VUE_URL = "http://192.168.1.1:8080";

        public static String VUE_HOST = "http://10.10.202.38:5000";

        private static final String VUE_PATH = "/intelligent-agriculture/1.0.0/index/index.html#login";

        /**
         * Any non-zero mode selects VUE_URL; mode 0 selects the changeable VUE_HOST.
         */
        public static String getResourceUrl() {
            return new StringBuilder()
                    .append(mode() != 0 ? VUE_URL : VUE_HOST)
                    .append(VUE_PATH)
                    .toString();
        }

        /**
         * With DEBUG and WEB_RESOURCE_FROM_ASSET both false, every branch returns 1 whatever
         * WEB_RESOURCE_FROM_FILE holds, so getResourceUrl currently uses VUE_URL.
         */
        public static int mode() {
            if (WEB_RESOURCE_FROM_FILE) {
                return DEBUG ? 0 : 1;
            } else if (WEB_RESOURCE_FROM_ASSET)
                return 0;
            else
                return 1;
        }

    }
}
