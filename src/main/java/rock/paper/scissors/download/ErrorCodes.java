/*
 * The download error codes: what each means, and which kind of failure it is.
 */
package rock.paper.scissors.download;

public final class ErrorCodes {

    public static final String[] DESCRIPTIONS = {
            "unknown error", "url is empty", "file not found", "unknown error", "unknown error",
            "unknown error", "unknown error", "file is corrupted", "unknown error",
            "no connection", "connection failed", "unexpected response", "storage is full",
            "disk i/o error", "unknown error", "access forbidden", "unknown error"
    };

    public static String describe(int code) {
        return code + " " + (code >= 0 && code < DESCRIPTIONS.length ? DESCRIPTIONS[code] : "unknown error");
    }

    /**
     * The kind of each of the first count codes: 2 for a resource that the server refuses or
     * lacks (2, 15), 1 for every other download error.
     */
    public static int[] codesFor(int count) {
        int[] kinds = new int[count];
        for (int code = 0; code < count; code++) {
            kinds[code] = code == 2 || code == 15 ? 2 : 1;
        }
        return kinds;
    }
}
