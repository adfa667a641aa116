package com.netease.ntunisdk.modules.ngwebviewgeneral.func;

/**
 * 双参数有返回值的函数式接口
 *
 * @param <P1> 第一个参数类型
 * @param <P2> 第二个参数类型
 * @param <R>  返回值类型
 */
public interface UniFunc2R<P1, P2, R> {
    /**
     * 执行函数
     *
     * @param p1 第一个参数
     * @param p2 第二个参数
     * @return 返回值
     */
    R run(P1 p1, P2 p2);
}
