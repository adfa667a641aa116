package com.netease.ntunisdk.spdloglib;

/**
 * SpdLog 相关常量类
 */
public final class Consts {
    private Consts() {}

    // ==================== Logger 名称常量 ====================

    /** ClientLogger 单例的 logger 名称 */
    public static final String CLIENT_LOGGER_NAME = "client_logger";

    /** DRPFLogger 多实例的 logger 名称前缀 */
    public static final String DRPF_LOGGER_NAME_PREFIX = "drpf_logger_";

    // ==================== 配置 JSON 键名 ====================

    /** 配置键: 批次大小 */
    public static final String KEY_BATCH_SIZE = "batch_size";

    /** 配置键: 基础上报间隔 */
    public static final String KEY_BASE_INTERVAL = "base_interval";

    /** 配置键: 最大重试间隔 */
    public static final String KEY_MAX_RETRY_INTERVAL = "max_retry_interval";

    /** 配置键: 退避系数 */
    public static final String KEY_DECAY_FACTOR = "decay_factor";

    /** 配置键: 单次请求最大大小 */
    public static final String KEY_MAX_SIZE_PER_REQ = "max_size_per_req";

    /** 配置键: 单轮最大日志条数 */
    public static final String KEY_MAX_LOG_CNT_ONE_ROUND = "max_log_cnt_one_round";

    /** 配置键: 单条日志最大大小 */
    public static final String KEY_MAX_SIZE_PER_LOG = "max_size_per_log";

    /** 配置键: 队列内存总大小上限 */
    public static final String KEY_MAX_QUEUE_MEM_SIZE = "max_queue_mem_size";

    // ==================== 文件/目录相关 ====================

    /** RoostX 日志目录名（位于 getFilesDir 下） */
    public static final String ROOSTX_LOG_DIR = "roostxlog";

    /** ClientLogger 日志文件名 */
    public static final String CLIENT_LOG_FILE_NAME = "client_log.txt";

    /** DRPF 日志文件名前缀 */
    public static final String DRPF_LOG_FILE_PREFIX = "drpf_";

    /** DRPF 日志文件名后缀 */
    public static final String DRPF_LOG_FILE_SUFFIX = ".txt";

    /** 配置键: 单个日志文件最大大小 */
    public static final String KEY_MAX_FILE_SIZE = "max_file_size";
}
