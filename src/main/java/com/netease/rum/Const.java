/*
 * Holds constants for the rum code: the library version, network timeouts and HTTP method names,
 * status codes, and JSON key names for device info, crash records and caller parameters. The only
 * mutable state is the URL pair in URL, which setURL overwrites from the debug switch and an
 * oversea flag. Other code reads Const.URL.UPLOAD_URL and CONFIG_URL directly, so whatever setURL
 * last chose applies to later reads. Before setURL runs, those fields hold the inland release
 * endpoints.
 */
package com.netease.rum;

public class Const {
    public static final String VERSION = "1.3.0";
    /**
     * Checked first in setURL; when true it overrides the oversea choice entirely.
     */
    private static final boolean isDebug = false;
    public class BaseConst{

    }
    /**
     * Net is a non-static inner class, which Java allows here because every static field in it is
     * a compile-time constant; callers read Const.Net.X without any instance.
     */
    public class Net {
        /**
         * 5 * 1000 gives 5000 milliseconds, which is the same for the connect, write and read
         * timeouts.
         */
        public static final long CONNECT_TIMEOUT_TIME = 5 * 1000;  // MS
        public static final long WRITE_TIMEOUT_TIME = 5 * 1000;    // MS
        public static final long READ_TIMEOUT_TIME = 5 * 1000;    // MS
        /**
         * 30l is the long literal 30; unlike the timeouts above, no unit is marked for these two
         * values.
         */
        public static final long PINGINTERVAL = 30l;
        public static final long KEEPALIVE_TIMEOUT = 30l;

        public static final String METHOD_GET = "GET";
        public static final String METHOD_POST = "POST";

        /**
         * Negative, so it cannot be mistaken for an HTTP status code.
         */
        public static final int REQUEST_CODE_ERROR = -1;
    }
    /**
     * Declared static because it holds non-final static fields and a method, which a non-static
     * inner class could not hold under older Java rules.
     */
    public static class URL{
        /**
         * The defaults match the inland release values, so skipping setURL behaves like
         * setURL(false) with debug off.
         */
        public static String UPLOAD_URL = "https://metrics-cn.example/gpm/upload";
        public static String CONFIG_URL = "https://metrics-cn.example/gpm/config";
        private static final String DEBUG_UPLOAD_URL = "http://203.0.113.10:9091/gpm/upload";
        private static final String DEBUG_CONFIG_URL = "http://203.0.113.10:9091/gpm/config";
        private static final String RELEASE_INLAND_UPLOAD_URL = "https://metrics-cn.example/gpm/upload";
        private static final String RELEASE_INLAND_CONFIG_URL = "https://metrics-cn.example/gpm/config";
        private static final String RELEASE_OVERSEA_UPLOAD_URL = "https://metrics-intl.example/gpm/upload";
        private static final String RELEASE_OVERSEA_CONFIG_URL = "https://metrics-intl.example/gpm/config";

        /**
         * Picks the endpoint pair: with debug on, the debug pair is used whatever isOversea is;
         * otherwise true selects the oversea pair and false the inland pair. The two fields are
         * always assigned together, so they stay a matching pair.
         */
        public static void setURL(boolean isOversea) {
            if (isDebug) {
                UPLOAD_URL = DEBUG_UPLOAD_URL;
                CONFIG_URL = DEBUG_CONFIG_URL;
            } else {
                if (isOversea) {
                    UPLOAD_URL = RELEASE_OVERSEA_UPLOAD_URL;
                    CONFIG_URL = RELEASE_OVERSEA_CONFIG_URL;
                } else {
                    UPLOAD_URL = RELEASE_INLAND_UPLOAD_URL;
                    CONFIG_URL = RELEASE_INLAND_CONFIG_URL;
                }
            }
        }
    }
    public class UnKnownCrashModel {
        public static final String ERROR_TYPE = "error_type";
        public static final String TIME = "time";
    }
    /**
     * Key names for device metrics; each constant's value is its own name in lower case.
     */
    public class DeviceInfo{

        public static final String NET_TYPE = "net_type";
        public static final String SEND_NETWORK = "send_network";
        public static final String RECV_NETWORK = "recv_network";
        public static final String BATTERY_LEVEL_INFO = "battery_level_info";
        public static final String DALVIK_MEMORYDETAIL = "dalvik_memorydetail";
        public static final String NATIVEPSS_MEMORYDETAIL = "nativepss_memorydetail";
        public static final String PSS_MEMORY = "pss_memory";
        public static final String VSS_MEMORY = "vss_memory";
        public static final String  SWAP_MEMORY= "swap_memory";
        public static final String APP_CPU_USAGE = "app_cpu_usage";
        public static final String IS_LOW_MEM = "is_low_mem";
        public static final String CPU_TEMPERATURE = "cpu_temperature";
        public static final String ROM_REMAIN = "rom_remain";
        public static final String EX_AVL_SIZE = "ex_avl_size";
        public static final String EX_SIZE = "ex_size";

    }
    public class ModuleStatus{
    }
    /**
     * SUCCESS is 0 and INIT is 1, so a status of 1 means initialising, not success; FAIL is -1 and
     * UNKNOWN is -2.
     */
    public class CommonStatus{
        public static final int INIT = 1;
        public static final int SUCCESS = 0;
        public static final int FAIL = -1;
        public static final int UNKNOWN = -2;
    }
    /**
     * CheckResult.getInvokeState looks for nine of these keys in the SrcData JSON; URS,
     * EMULATOR_DETECTOR_KEY, SERVER_V and TRANSID are not among them.
     */
    public class ParamKey{
        public static final String USERNAME = "username";
        public static final String URS = "urs";
        public static final String APP_KEY = "app_key";
        public static final String EMULATOR_DETECTOR_KEY = "emulator_detector_key";
        public static final String PROJECT = "project";
        public static final String SERVER_NAME = "server_name";
        public static final String SERVER_ID = "server_id";
        public static final String ENVIRONMENT = "environment";
        public static final String UID = "uid";
        public static final String RESOURCE_VERSION = "resource_version";
        public static final String SERVER_V = "server_v";
        public static final String ENGINE_VERSION = "engine_version";
        public static final String TRANSID = "transid";

    }
}
