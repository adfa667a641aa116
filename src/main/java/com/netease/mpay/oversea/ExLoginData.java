/*
 * Keeps a list of extra login entries together with a LoginLimit that decides whether the list is
 * used and how many entries it may hold. When the limit is disabled, hasChanged reports no change
 * and setInfosOrClear empties the list. When it is enabled, they compare the list and replace it.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;
import java.util.List;

public class ExLoginData {
    public List exLoginInfos = new ArrayList();
    private LoginLimit config = new LoginLimit();

    public ExLoginData() {}

    private ExLoginData(List infos) {
        exLoginInfos = infos;
    }

    public static ExLoginData of(List infos) {
        return new ExLoginData(infos);
    }

    public void update(ExLoginData source, LoginLimit limit) {
        config = limit;
        // The source's list object is shared, not copied, so changes made here to the list show up
        // in the source too.
        exLoginInfos = source.exLoginInfos;
    }

    private static boolean isDifferent(List infos1, List infos2) {
        // Lists of different size differ; otherwise entries are compared in order with equals, so
        // the same entries in a new order count as a change.
        if (infos1.size() != infos2.size()) {
            return true;
        }

        for (int i = 0; i < infos1.size(); i++) {
            ExLoginInfo info1 = (ExLoginInfo) infos1.get(i);
            ExLoginInfo info2 = (ExLoginInfo) infos2.get(i);
            if (!info1.equals(info2)) {
                Logger2.log("ExLoginData: hasChanged: " + info1 + " != " + info2);
                return true;
            }
        }

        return false;
    }

    public boolean hasChanged(List infos) {
        if (!config.enabled) {
            return false;
        }

        return isDifferent(exLoginInfos, infos);
    }

    public void setInfosOrClear(List infos) {
        if (config.enabled) {
            exLoginInfos = infos;
        } else {
            // Clears the current list object in place, which also empties any list shared through
            // update or of.
            exLoginInfos.clear();
        }
    }

    @Override
    public String toString() {
        return "ExLoginData{, mExLoginInfos=" + exLoginInfos + "}";
    }

    public void setConfig(LoginLimit limit) {
        config = limit;
    }

    public List getLimitedList(List origin) {
        List list = LoginInfoUtil.toExLoginInfos(origin);

        // A limit of zero or below yields an empty list; e.g. limit 3 over 5 entries returns the
        // first 3.
        int limit = config.limit;
        int to = 0;
        if (limit > 0) {
            to = Math.min(limit, list.size());
        }

        // subList returns a view backed by the converted list, not a separate copy.
        return list.subList(0, to);
    }

    /**
     * Disabled with limit 0 unless built from a ChannelConfig.
     */
    public static class LoginLimit {
        public boolean enabled = false;
        public int limit = 0;

        public LoginLimit() {}
        public LoginLimit(ChannelConfig config) {
            enabled = config.recoveryAccountList;
            limit = config.recoveryAccountCount;
        }
    }
}
