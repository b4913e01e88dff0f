package rock.paper.scissors.download;

/**
 * The entries of a linked tree map, threaded in order through a keyless header node.
 */
public final class EntryMap {
    public final AvlNode header = new AvlNode();
    public int modCount;

    /**
     * Counts a change; with unlink set, also takes the node out of the header's list.
     */
    public final void removeEntry(AvlNode node, boolean unlink) {
        if (unlink) {
            node.prev.next = node.next;
            node.next.prev = node.prev;
        }
        modCount++;
    }
}
