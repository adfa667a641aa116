/*
 * Order answers: checkOrderDone and JfGas's failures both call orderCheckDone with the order.
 */
package com.netease.ntunisdk.base;

public interface OnOrderCheckListener {
    void orderCheckDone(OrderInfo orderInfo);

    void orderConsumeDone(OrderInfo orderInfo);
}
