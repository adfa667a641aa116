package com.netease.ntunisdk.modules.ngwebviewgeneral.func;

/**
 * 单参数无返回值的函数式接口
 *
 * @param <P> 参数类型
 */
public interface UniFunc1V<P> {
    /**
     * 执行函数
     *
     * @param param 参数
     */
    void run(P param);
}
