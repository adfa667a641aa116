package com.netease.ntunisdk.modules.ngwebviewgeneral.func;

/**
 * 单参数有返回值的函数式接口
 *
 * @param <P> 参数类型
 * @param <R> 返回值类型
 */
public interface UniFunc1R<P, R> {
    /**
     * 执行函数
     *
     * @param param 参数
     * @return 返回值
     */
    R run(P param);
}
