/*
 * Holds only compile-time constants and has no behaviour. It defines the integer result codes and
 * the string keys for device attributes. It also defines a cache file name and a placeholder
 * string for unknown values. The class is final and its constructor is private, so it is never
 * instantiated or subclassed, and its members are only read statically.
 */
package com.netease.ntunisdk.modules.deviceinfo;

/**
 * Every member is a public static final primitive or String, so references from other classes are
 * inlined at compile time; changing a value here needs those classes recompiled to take effect.
 */
public final class Constant {

    /**
     * Error constant
     */
    public static final int SUCCESS = 0;
    /**
     * Failure codes run consecutively from 1 to 7 after SUCCESS at 0; a new specific code would
     * take 8 or 9 to stay below UNKNOWN_ERROR, so no two codes collide.
     */
    public static final int METHODID_NOT_EXIST = 1;
    public static final int PARAMS_ERROR = 2;
    public static final int ACCOUNT_NOT_LOGIN = 3;
    public static final int PERMISSION_DENIED = 4;
    public static final int NETWORK_ERROR = 5;
    public static final int FILE_ERROR = 6;
    public static final int DATABASE_ERROR = 7;
    /**
     * Set far above the specific codes, so the value 10000 stands apart from the range 0 to 7 used
     * by the others.
     */
    public static final int UNKNOWN_ERROR = 10000;

    /**
     * Each key from here down to DEVICE_INFO_RO_BOARD_PLATFORM has a string value identical to its
     * field name; keeping that pattern means a key can be read back to its constant by name, and
     * editing a value changes the text that is compared, not just the label.
     */
    public static final String DEVICE_INFO_MANUFACTURER = "DEVICE_INFO_MANUFACTURER";

    public static final String DEVICE_INFO_MODEL = "DEVICE_INFO_MODEL";

    public static final String DEVICE_INFO_SDK_INT = "DEVICE_INFO_SDK_INT";

    public static final String DEVICE_INFO_RELEASE = "DEVICE_INFO_RELEASE";

    public static final String DEVICE_INFO_HARDWARE = "DEVICE_INFO_HARDWARE";

    public static final String DEVICE_INFO_BOARD = "DEVICE_INFO_BOARD";

    public static final String DEVICE_INFO_FINGERPRINT = "DEVICE_INFO_FINGERPRINT";

    /**
     * SCREEN_RESOLUTION, XDPI_YDPI, SCREEN_DPI, SCREEN_INCH and SCREEN_PIXEL are five distinct
     * keys, so each string must stay unique even though the names overlap in meaning.
     */
    public static final String DEVICE_INFO_SCREEN_RESOLUTION = "DEVICE_INFO_SCREEN_RESOLUTION";

    public static final String DEVICE_INFO_XDPI_YDPI = "DEVICE_INFO_XDPI_YDPI";

    public static final String DEVICE_INFO_SCREEN_DPI = "DEVICE_INFO_SCREEN_DPI";

    public static final String DEVICE_INFO_GL_VENDOR = "DEVICE_INFO_GL_VENDOR";

    public static final String DEVICE_INFO_GL_RENDERER = "DEVICE_INFO_GL_RENDERER";

    public static final String DEVICE_INFO_GL_VERSION = "DEVICE_INFO_GL_VERSION";

    public static final String DEVICE_INFO_CPU_TYPE = "DEVICE_INFO_CPU_TYPE";

    public static final String DEVICE_INFO_CPU_CORES_COUNT = "DEVICE_INFO_CPU_CORES_COUNT";

    public static final String DEVICE_INFO_CPU_MAX_FREQ_KHZ = "DEVICE_INFO_CPU_MAX_FREQ_KHZ";

    public static final String DEVICE_INFO_CPU_MIN_FREQ_KHZ = "DEVICE_INFO_CPU_MIN_FREQ_KHZ";

    public static final String DEVICE_INFO_TOTAL_MEMORY = "DEVICE_INFO_TOTAL_MEMORY";

    public static final String DEVICE_INFO_FREE_MEMORY = "DEVICE_INFO_FREE_MEMORY";

    public static final String DEVICE_INFO_TOTAL_INTERNAL_MEMORY = "DEVICE_INFO_TOTAL_INTERNAL_MEMORY";

    public static final String DEVICE_INFO_AVAILABLE_INTERNAL_MEMORY = "DEVICE_INFO_AVAILABLE_INTERNAL_MEMORY";

    /**
     * The IS_ prefixed keys, from here through the sensor and feature groups below, follow the
     * same name-equals-value rule as the rest.
     */
    public static final String DEVICE_INFO_IS_EMULATOR = "DEVICE_INFO_IS_EMULATOR";

    public static final String DEVICE_INFO_IS_ROOT = "DEVICE_INFO_IS_ROOT";

    public static final String DEVICE_INFO_ARCH_TYPE = "DEVICE_INFO_ARCH_TYPE";

    public static final String DEVICE_INFO_SCREEN_INCH = "DEVICE_INFO_SCREEN_INCH";

    public static final String DEVICE_INFO_SCREEN_PIXEL = "DEVICE_INFO_SCREEN_PIXEL";

    public static final String DEVICE_INFO_WEBVIEW_INFO = "DEVICE_INFO_WEBVIEW_INFO";
    /**
     * This run of IS_SUPPORT_ keys carries no blank lines between entries; a new key for the group
     * keeps the same prefix and the name-equals-value form.
     */
    public static final String DEVICE_INFO_IS_SUPPORT_ACCELEROMETER = "DEVICE_INFO_IS_SUPPORT_ACCELEROMETER";
    public static final String DEVICE_INFO_IS_SUPPORT_AMBIENT_TEMPERATURE = "DEVICE_INFO_IS_SUPPORT_AMBIENT_TEMPERATURE";
    public static final String DEVICE_INFO_IS_SUPPORT_GEOMAGNETIC_ROTATION_VECTOR = "DEVICE_INFO_IS_SUPPORT_GEOMAGNETIC_ROTATION_VECTOR";
    public static final String DEVICE_INFO_IS_SUPPORT_GRAVITY = "DEVICE_INFO_IS_SUPPORT_GRAVITY";
    public static final String DEVICE_INFO_IS_SUPPORT_GYROSCOPE = "DEVICE_INFO_IS_SUPPORT_GYROSCOPE";
    public static final String DEVICE_INFO_IS_SUPPORT_GYROSCOPE_UNCALIBRATED = "DEVICE_INFO_IS_SUPPORT_GYROSCOPE_UNCALIBRATED";
    public static final String DEVICE_INFO_IS_SUPPORT_HEART_RATE = "DEVICE_INFO_IS_SUPPORT_HEART_RATE";
    public static final String DEVICE_INFO_IS_SUPPORT_LIGHT = "DEVICE_INFO_IS_SUPPORT_LIGHT";
    public static final String DEVICE_INFO_IS_SUPPORT_LINEAR_ACCELERATION = "DEVICE_INFO_IS_SUPPORT_LINEAR_ACCELERATION";
    public static final String DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD = "DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD";
    public static final String DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD_UNCALIBRATED = "DEVICE_INFO_IS_SUPPORT_MAGNETIC_FIELD_UNCALIBRATED";
    public static final String DEVICE_INFO_IS_SUPPORT_ORIENTATION = "DEVICE_INFO_IS_SUPPORT_ORIENTATION";
    public static final String DEVICE_INFO_IS_SUPPORT_PRESSURE = "DEVICE_INFO_IS_SUPPORT_PRESSURE";
    public static final String DEVICE_INFO_IS_SUPPORT_PROXIMITY = "DEVICE_INFO_IS_SUPPORT_PROXIMITY";
    public static final String DEVICE_INFO_IS_SUPPORT_RELATIVE_HUMIDITY = "DEVICE_INFO_IS_SUPPORT_RELATIVE_HUMIDITY";

    public static final String DEVICE_INFO_IS_SUPPORT_ROTATION_VECTOR = "DEVICE_INFO_IS_SUPPORT_ROTATION_VECTOR";
    public static final String DEVICE_INFO_IS_SUPPORT_GAME_ROTATION_VECTOR = "DEVICE_INFO_IS_SUPPORT_GAME_ROTATION_VECTOR";
    public static final String DEVICE_INFO_IS_SUPPORT_SIGNIFICANT_MOTION = "DEVICE_INFO_IS_SUPPORT_SIGNIFICANT_MOTION";
    public static final String DEVICE_INFO_IS_SUPPORT_STEP_COUNTER = "DEVICE_INFO_IS_SUPPORT_STEP_COUNTER";
    public static final String DEVICE_INFO_IS_SUPPORT_STEP_DETECTOR = "DEVICE_INFO_IS_SUPPORT_STEP_DETECTOR";

    public static final String DEVICE_INFO_IS_SUPPORT_PICK_UP_GESTURE = "DEVICE_INFO_IS_SUPPORT_PICK_UP_GESTURE";
    public static final String DEVICE_INFO_IS_SUPPORT_WAKE_GESTURE = "DEVICE_INFO_IS_SUPPORT_WAKE_GESTURE";

    public static final String DEVICE_INFO_IS_SUPPORT_TILT_DETECTOR = "DEVICE_INFO_IS_SUPPORT_TILT_DETECTOR";

    /**
     * The two FEATURE keys share the prefix DEVICE_INFO_IS_SUPPORT_FEATURE_NFC, so code that
     * matches keys by prefix rather than by equality would see both.
     */
    public static final String DEVICE_INFO_IS_SUPPORT_FEATURE_NFC_HOST_CARD_EMULATION = "DEVICE_INFO_IS_SUPPORT_FEATURE_NFC_HOST_CARD_EMULATION";
    public static final String DEVICE_INFO_IS_SUPPORT_FEATURE_NFC = "DEVICE_INFO_IS_SUPPORT_FEATURE_NFC";   // support nfc

    public static final String DEVICE_INFO_ROM_VERSION = "DEVICE_INFO_ROM_VERSION";

    /**
     * Three separate ABI keys keep the 32-bit, 64-bit and combined lists under different strings
     * rather than one.
     */
    public static final String DEVICE_INFO_SUPPORTED_32_BIT_ABIS = "DEVICE_INFO_SUPPORTED_32_BIT_ABIS";
    public static final String DEVICE_INFO_SUPPORTED_64_BIT_ABIS = "DEVICE_INFO_SUPPORTED_64_BIT_ABIS";
    public static final String DEVICE_INFO_SUPPORTED_ABIS = "DEVICE_INFO_SUPPORTED_ABIS";
    public static final String DEVICE_INFO_RO_BOARD_PLATFORM = "DEVICE_INFO_RO_BOARD_PLATFORM";

    /**
     * Unlike the keys above, this value does not repeat its field name; it is a lowercase name
     * with underscores.
     */
    public static final String DEVICE_INFO_CACHE_FILE_NAME = "unisdk_deviceinfo_devicedata_file";
    /**
     * Unknown
     */
    public static final String UNKNOW = "unknow";


    /**
     * Declared private and empty so that no instance can be created, while the final class
     * modifier blocks subclassing.
     */
    private Constant() {}
}
