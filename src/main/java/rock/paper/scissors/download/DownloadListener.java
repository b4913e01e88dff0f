/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package rock.paper.scissors.download;

public interface DownloadListener {
}
