/*
 * Reading into a buffer, unreading bytes into a PushbackInputStream, and closing; each may throw
 * IOException.
 */
package rock.paper.scissors.download;

import java.io.IOException;
import java.io.PushbackInputStream;

public interface InputSource {
    int read(byte[] buffer, int offset, int length) throws IOException;

    void unread(PushbackInputStream stream, int byteCount) throws IOException;

    void close() throws IOException;
}
