package com.netease.mpay.oversea;

/**
 * Region id and display name; the constructor takes the iso code first. Its readers send and look up the region by
 * name, and show isoCode.
 */
public class RegionEntry {
    public String name; //国家码
    public String isoCode; //国家名称

    public RegionEntry(String isoCode, String name) {
        this.name = isoCode;
        this.isoCode = name;
    }
}
