/*
 * Five stage constants, None through Finish, in declaration order.
 */
package com.netease.mpay.oversea;

enum SdkStage {
    None,
    Init,
    Start,
    Login,
    Finish
}
