package com.netease.ntunisdk.base;

/**
 * The query handed to SdkBase.queryRank.
 */
public class QueryRankInfo {
}
