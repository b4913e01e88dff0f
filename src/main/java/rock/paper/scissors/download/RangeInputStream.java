/*
 * Wraps another stream and stops returning data once a byte limit is reached, counting the bytes
 * as they pass through; close closes the wrapped stream.
 */
package rock.paper.scissors.download;

import java.io.IOException;
import java.io.InputStream;

public final class RangeInputStream extends InputStream
{
	public long bytesRead;
	public byte[] buffer;
	public long limit;
	public InputStream source;

	@Override
	public final void close()
			throws IOException
	{
		source.close();
	}

	@Override
	public final int read()
			throws IOException
	{
		final byte[] buffer = this.buffer;
		if (read(buffer, 0, buffer.length) == -1) {
			return -1;
		}
		return buffer[0] & 0xFF;
	}

	@Override
	public final int read(final byte[] array)
			throws IOException
	{
		return read(array, 0, array.length);
	}

	@Override
	public final int read(final byte[] array, int n, int n2)
			throws IOException
	{
		final long limit = this.limit;
		// a limit of -1 means the stream is not bounded
		if (limit != -1L) {
			final long bytesRead = this.bytesRead;
			if (bytesRead >= limit) {
				return -1;
			}
			// Clamps the request to what remains: with limit 100 and 90 bytes already read, a
			// 50-byte request becomes 10.
			if (n2 > limit - bytesRead) {
				n2 = (int)(limit - bytesRead);
			}
		}

		int n3 = this.source.read(array, n, n2);
		// Only positive counts advance bytesRead; end of stream (-1) is returned unchanged.
		if (n3 > 0) {
			n = n3;
			this.bytesRead += n;
		}
		else {
			n = n3;
		}
		return n;
	}
}
