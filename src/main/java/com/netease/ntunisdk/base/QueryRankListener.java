/*
 * Rank answers; the two update results arrive as booleans, with a null Boolean read as false.
 */
package com.netease.ntunisdk.base;

import java.util.List;

public interface QueryRankListener {
    void onQueryRankFinished(List<AccountInfo> infolist);

    void onUpdateRankFinished(boolean success);

    void onUpdateAchievement(boolean isUpdate);
}
