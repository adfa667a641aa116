// Stand-in support: records what the Java side hands the native stand-in libraries (stubs/native), so a run shows what reached the engine.
package nativestub;

import java.util.ArrayList;
import java.util.List;

public final class NativeRecorder {
    private static final List<String> CALLS = new ArrayList<>();

    private NativeRecorder() {
    }

    /** Called by the C stand-ins: one line per native call, "Class.method(arg, ...)". */
    public static synchronized void record(String call) {
        CALLS.add(call);
        System.out.println("[engine] " + call);
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    /** The last call whose text starts with the prefix, or null. */
    public static synchronized String last(String prefix) {
        for (int i = CALLS.size() - 1; i >= 0; i--) {
            if (CALLS.get(i).startsWith(prefix)) {
                return CALLS.get(i);
            }
        }
        return null;
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
