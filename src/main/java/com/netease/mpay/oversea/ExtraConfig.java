/*
 * A base config whose constructor passes a fixed key prefix to BaseConfig. Only when markExtra is
 * set does it read extraInfo through ChannelUtils; otherwise extraInfo is null.
 */
package com.netease.mpay.oversea;

import android.content.Context;

public abstract class ExtraConfig extends BaseConfig{

    protected final String extraInfo;

    protected ExtraConfig(Context context, String prefix, boolean markExtra) {
        super(context, prefix, "com.netease.mpay.extra.");
        if(markExtra){
            extraInfo = ChannelUtils.readExtraInfo(context,prefix);
        }else{
            extraInfo = null;
        }
    }

}
