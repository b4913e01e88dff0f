/*
 * Iterates an EntryMap by following next links from header.next until the walk returns to header,
 * which ends the loop; a modCount snapshot makes nextEntry fail fast on outside changes.
 */
package rock.paper.scissors.download;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class BaseLinkedIterator implements Iterator {

    public final EntryMap map;
    public AvlNode lastReturned;
    public AvlNode next;
    public int expectedModCount;

    public BaseLinkedIterator(EntryMap map) {
        this.map = map;
        next = map.header.next;
        lastReturned = null;
        expectedModCount = map.modCount;
    }

    @Override
    public final boolean hasNext() {
        return next != map.header;
    }

    /**
     * With header→A→B→header, calls return A, then B, after which next is header and hasNext turns
     * false; the end check runs before the modCount check.
     */
    public final AvlNode nextEntry() {
        EntryMap m = map;
        AvlNode e = this.next;
        if (e == m.header) throw new NoSuchElementException();
        if (m.modCount != expectedModCount) throw new ConcurrentModificationException();
        next = e.next;
        return lastReturned = e;
    }

    @Override
    public final void remove() {
        if (lastReturned == null) throw new IllegalStateException();
        EntryMap m = map;
        m.removeEntry(lastReturned, true);
        lastReturned = null;
        // Resyncing the snapshot keeps this iterator's own removal from tripping the modCount
        // check.
        expectedModCount = m.modCount;
    }

}
