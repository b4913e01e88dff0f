/*
 * Overrides allocate so that each call throws UnsupportedOperationException naming the requested
 * type.
 */
package rock.paper.scissors.download;

public final class ThrowingAllocator extends DownloadLog {
  @Override
  public final Object allocate(Class type) {
    throw new UnsupportedOperationException("Cannot allocate " + type);
  }
}
