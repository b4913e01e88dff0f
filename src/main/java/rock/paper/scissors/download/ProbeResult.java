/*
 * An immutable pair of a response code and a flag for range support; the constructor sets both
 * final fields once.
 */
package rock.paper.scissors.download;

public final class ProbeResult {
    public final int responseCode;
    public final boolean rangeSupported;
    public ProbeResult(int responseCode, boolean rangeSupported) {
        this.responseCode = responseCode;
        this.rangeSupported = rangeSupported;
    }
}
