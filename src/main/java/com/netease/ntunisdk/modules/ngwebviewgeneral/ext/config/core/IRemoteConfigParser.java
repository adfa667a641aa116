/*
 * Turns a JSON object, whether fetched or loaded from cache, into a typed config value.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core;

import org.json.JSONObject;

public interface IRemoteConfigParser<T> {
    T parse(JSONObject json);
}
