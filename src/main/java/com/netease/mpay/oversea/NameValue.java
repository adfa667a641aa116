package com.netease.mpay.oversea;

/**
 * 包装键值对儿接口
 *
 */
public interface NameValue {
    /**
     * 获取键
     *
     * @return 键
     */
    public String getName();
    /**
     * 获取值
     *
     * @return 值
     */
    public String getValue();
}
