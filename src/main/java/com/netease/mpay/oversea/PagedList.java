/*
 * Holds one page of items with a cursor string and a total, empty by default.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;

public class PagedList {
    public String cursor = "";
    public ArrayList items = new ArrayList();
    public long total = 0;
}
