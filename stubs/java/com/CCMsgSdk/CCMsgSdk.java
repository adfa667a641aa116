// Stand-in for the CC live-room message SDK (CCMsgSdk): no message server; a control command sent to a room comes back as that room's next message.
package com.CCMsgSdk;

import java.util.ArrayList;
import java.util.List;

public class CCMsgSdk {
    private static final CCMsgSdk sInstance = new CCMsgSdk();
    private final List<String> mMessages = new ArrayList<>();

    public static CCMsgSdk shareInstance() {
        return sInstance;
    }

    /** Queues the command as a message of the room; 0 when queued, -1 for an empty command. */
    public synchronized int control(String cmd, int room) {
        if (cmd == null || cmd.isEmpty()) {
            return -1;
        }
        mMessages.add(room + ":" + cmd);
        return 0;
    }

    /** The messages received since the last fetch. */
    public synchronized List<String> fetchMessage() {
        List<String> messages = new ArrayList<>(mMessages);
        mMessages.clear();
        return messages;
    }
}
