/*
 * Declares DefaultLoginTask as a BaseResult subtype that adds no members.
 */
package com.netease.mpay.oversea;

public class DefaultLoginTask extends BaseResult {
}
