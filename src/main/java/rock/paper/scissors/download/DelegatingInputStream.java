/*
 * Adapts an InputSource to the InputStream API. The read variants chain down to the three-argument
 * read, which calls source.read(buffer, offset, length). close and unread are forwarded to the
 * same source. The class is abstract, so a subclass supplies the concrete stream, and
 * getPushbackCount here reports zero.
 */
package rock.paper.scissors.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An InputStream that reads from and closes through a provided InputSource.
 */
public abstract class DelegatingInputStream extends InputStream {
    public final InputSource source;
    public final byte[] singleByte = new byte[1];

    public DelegatingInputStream(InputSource source) {
        this.source = source;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    public int getPushbackCount(PushbackInputStream stream) throws IOException {
        return 0;
    }

    public void unread(PushbackInputStream stream, int byteCount)
            throws IOException {
        source.unread(stream, byteCount);
    }

    @Override
    public int read() throws IOException {
        // Routes the one-byte read through the shared singleByte buffer, so a subclass needs to
        // override only the three-argument read. Masking with 0xFF turns byte -1 into 255, which
        // keeps -1 free as the end-of-stream signal.
        return (read(singleByte) == -1) ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return source.read(buffer, offset, length);
    }
}
