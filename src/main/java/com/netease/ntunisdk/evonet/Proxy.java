/*
 * Generic single-method interface that turns a task of type R into a result of type T.
 */
package com.netease.ntunisdk.evonet;

public interface Proxy<T, R> {
    T exec(R task);
}
