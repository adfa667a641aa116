/*
 * Serializable result that wraps a raw map of response parameters.
 */
package com.netease.mpay.oversea;

import java.util.HashMap;
import java.util.Map;

public class MapResult extends BaseSerializable {
    public Map params;

    public MapResult(HashMap params) {
        this.params = params;
    }
}
