// Stand-in for the Boltrend publisher's SDK manager (an outside publisher's SDK, not served): the account SDK initialises it with its activity and starts it once a login session stands; it keeps the app context and whether it was started.
package com.netease.mpay.oversea;

import android.content.Context;

public class BoltrendManager {
    private static final BoltrendManager INSTANCE = new BoltrendManager();

    private Context context;
    private boolean started;

    public static BoltrendManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Starts only after init. */
    public synchronized void start() {
        started = context != null;
    }
}
