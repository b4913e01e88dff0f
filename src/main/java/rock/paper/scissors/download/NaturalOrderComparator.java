/*
 * Orders objects by their own compareTo; a first argument that is not Comparable throws
 * ClassCastException, and a null one NullPointerException.
 */
package rock.paper.scissors.download;

import java.util.Comparator;

public final class NaturalOrderComparator implements Comparator {

    @Override
    public final int compare(Object first, Object second) {
        return ((Comparable) first).compareTo((Comparable) second);
    }

}
