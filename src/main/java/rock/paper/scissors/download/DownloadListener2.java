/*
 * A marker interface with no methods; DownloadQueue holds one as its listener.
 */
package rock.paper.scissors.download;

public interface DownloadListener2 {
}
