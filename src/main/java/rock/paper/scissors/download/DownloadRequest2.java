/*
 * Holds a ProbeResult in delegate when built with one; the no-argument constructor leaves delegate
 * null.
 */
package rock.paper.scissors.download;

public abstract class DownloadRequest2 {

    public Object delegate;

    public DownloadRequest2(ProbeResult result) {
        delegate = result;
    }

    public DownloadRequest2() {
    }
}
