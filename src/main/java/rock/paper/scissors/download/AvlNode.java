/*
 * A tree-map node that also serves as a Map.Entry: left, right and parent are the tree links,
 * height tracks subtree height for balancing, and next and prev thread every node into a circular
 * doubly linked list anchored by a keyless header node. Equality and hashing follow the Map.Entry
 * contract on key and value.
 */
package rock.paper.scissors.download;

public final class AvlNode implements java.util.Map.Entry {
	public int height;
	public final Object key;
	public Object value;

	public AvlNode next;

	public AvlNode prev;
	
	public AvlNode left;
	public AvlNode right;
	
	public AvlNode parent;

	/**
	 * Splices the new node between prev and next by rewiring prev.next and next.prev, so both must
	 * be non-null; height starts at 1 because a new node is a leaf.
	 */
	public AvlNode(AvlNode parent, Object key, AvlNode next, AvlNode prev) {
		this.parent = parent;
		this.key = key;
		this.height = 1;
		this.next = next;
		this.prev = prev;
		prev.next = this;
		next.prev = this;
	}

	/**
	 * The header node links to itself in both directions, which is an empty list.
	 */
	public AvlNode() {
		key = null;
		prev = this;
		next = this;
	}

	@Override
	public final boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof java.util.Map.Entry) {
			java.util.Map.Entry entry = (java.util.Map.Entry) o;
			Object obj = this.key;
			if (obj == null ? entry.getKey() == null : obj.equals(entry.getKey())) {
				obj = this.value;
				if (obj == null ? entry.getValue() == null : obj.equals(entry.getValue())) {
					equal = true;
				}
			}
		}
		return equal;
	}

	@Override
	public final Object getKey() {
		return this.key;
	}

	@Override
	public final Object getValue() {
		return this.value;
	}

	@Override
	public final int hashCode() {
		int i;
		int i2 = 0;
		Object obj = this.key;
		if (obj == null) {
			i = 0;
		} else {
			i = obj.hashCode();
		}
		obj = this.value;
		if (obj != null) {
			i2 = obj.hashCode();
		}
		return i ^ i2;
	}

	@Override
	public final Object setValue(Object newValue) {
		Object oldValue = this.value;
		this.value = newValue;
		return oldValue;
	}

	@Override
	public final String toString() {
		return new StringBuilder().append(this.key).append("=").append(this.value).toString();
	}
}
