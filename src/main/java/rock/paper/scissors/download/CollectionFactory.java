/*
 * Builds a fresh, empty collection on each create call, choosing its type from the kind fixed at
 * construction.
 */
package rock.paper.scissors.download;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class CollectionFactory implements Factory {

    public final int kind;

    public CollectionFactory(int mode) {
        kind = mode;
    }

    @Override
    public final Object create() {
        // Kinds 0 to 7 map to the cases below; any other value, negative ones included, falls to
        // the default, so kind 9 yields a ConcurrentSkipListMap.
        switch (kind){
            case 0:
                return new ConcurrentHashMap();
            case 1:
                return new TreeMap();
            case 2:
                return new LinkedHashMap();

            // Kind 3 gives an EntryMap, the map type BaseLinkedIterator walks.
            case 3:
                return new EntryMap();

            case 4:
                return new TreeSet();

            case 5:
                return new LinkedHashSet();

            case 6:
                return new ArrayDeque();

            case 7:
                return new ArrayList();

            default:
                return new ConcurrentSkipListMap();

        }

    }

}
