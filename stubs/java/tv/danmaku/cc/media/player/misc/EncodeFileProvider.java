// Stand-in for the CC player fork's EncodeFileProvider: the callback through which the player reads a file that the game serves.
package tv.danmaku.cc.media.player.misc;

import java.io.File;
import java.io.IOException;

public class EncodeFileProvider {
    public interface EncodeFileCallback {
        long getSize(File file) throws IOException;

        /** Reads up to size bytes at position into buffer[offset...]; returns the count, or -1 at the end. */
        int read(long position, byte[] buffer, int offset, int size);

        void close() throws IOException;
    }
}
