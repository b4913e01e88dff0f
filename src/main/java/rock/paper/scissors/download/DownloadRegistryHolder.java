/*
 * Holds a single DownloadRegistry, created when this class is first initialized.
 */
package rock.paper.scissors.download;

public abstract class DownloadRegistryHolder {
	
	public static final DownloadRegistry defaultInstance = new DownloadRegistry();
}
