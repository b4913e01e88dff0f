package rock.paper.scissors.download;

import java.util.HashMap;

/**
 * Captures the generic type of a map from integer keys to long values.
 */
class BlockDownloadedRangesToken extends TypeToken<HashMap<Integer, Long>> {
    public BlockDownloadedRangesToken() {
    }
}
