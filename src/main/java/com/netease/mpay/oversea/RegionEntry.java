package com.netease.mpay.oversea;

/**
 * Region id and display name; the constructor takes the iso code first.
 */
public class RegionEntry {
    public String name; //国家名称
    public String isoCode; //国家码

    public RegionEntry(String isoCode, String name) {
        this.name = name;
        this.isoCode = isoCode;
    }
}
