/*
 * Empty subclass whose only content is the type argument HashMap<Integer, DownloadPair<Long,
 * Long>> it passes to TypeToken.
 */
package rock.paper.scissors.download;

import com.solvoza.mod.lib.ndownload.DownloadPair;

import java.util.HashMap;

class RangeMapTypeToken extends TypeToken<HashMap<Integer, DownloadPair<Long, Long>>> {
    public RangeMapTypeToken() {
    }
}
