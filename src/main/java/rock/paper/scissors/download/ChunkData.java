/*
 * A download request that carries one chunk's bytes with their offset and size.
 */
package rock.paper.scissors.download;

public final class ChunkData extends DownloadRequest2 {

	public int offset; public long size;
	public byte[] data;
}
