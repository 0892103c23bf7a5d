/**
 * Implements an intrusive doubly linked list in which one ListNode instance serves as the list
 * header through first, last and size, and other instances serve as elements through owner, value,
 * prev and next. Following prev from first reaches last, while next points back toward first.
 * insertFirst and insertLast delegate to linkAfter and linkBefore, which set the owner and
 * increase size. remove unlinks a node through its owner and moves the header ends. find scans
 * values by reference along prev.
 */
public final class ListNode {
    public ListNode first;
    public ListNode last;
    public int size = 0;
    public ListNode owner;
    /**
     * A null value passed at link time stores the node itself here, so find can locate a node by
     * its own reference.
     */
    public Object value;
    public ListNode prev;
    public ListNode next;
    
    /**
     * Clears only the header; nodes that were linked keep their owner and links.
     */
    public static final void reset(ListNode list) {
        list.first = null;
        list.last = null;
        list.size = 0;
    }
    
    /**
     * On an empty list first is null, remove ignores it, and null is returned.
     */
    public static final ListNode removeFirst(ListNode list) {
        ListNode node = list.first;
        remove(node);
        return node;
    }
    
    public static final void insertFirst(ListNode list, ListNode node, Object value) {
        linkAfter(list, list.first, node, value);
    }
    
    public static final void linkAfter(ListNode list, ListNode anchor, ListNode node, Object value) {
        if (node != null) {
            node.value = value != null ? value : node;
            // With no anchor the node goes before the current first; on an empty list prev and
            // next are both null, so it becomes both first and last.
            node.prev = anchor != null ? anchor : list.first;
            node.next = anchor != null ? anchor.next : null;
            
            if (node.prev != null) {
                node.prev.next = node;
            }
            if (node.next != null) {
                node.next.prev = node;
            }
            if (anchor == null || list.first == anchor) {
                list.first = node;
            }
            if (list.last == null) {
                list.last = node;
            }
            list.size++;
            node.owner = list;
        }
    }
    
    public static final void linkBefore(ListNode list, ListNode anchor, ListNode node, Object value) {
        if (node != null) {
            node.value = value != null ? value : node;
            // With no anchor the node goes after the current last, mirroring linkAfter, so on an
            // empty list it becomes both ends.
            node.next = anchor != null ? anchor : list.last;
            node.prev = anchor != null ? anchor.prev : null;
            
            if (node.prev != null) {
                node.prev.next = node;
            }
            if (node.next != null) {
                node.next.prev = node;
            }
            if (list.first == null) {
                list.first = node;
            }
            if (anchor == null || list.last == anchor) {
                list.last = node;
            }
            list.size++;
            node.owner = list;
        }
    }
    
    public static final void insertLast(ListNode list, ListNode node, Object value) {
        linkBefore(list, list.last, node, value);
    }
    
    public static final void remove(ListNode list) {
        if (list != null) {
            ListNode parent;
            if ((parent = list.owner) != null) {
                parent.size--;
                // The neighbour that takes over an end is prev for first and next for last,
                // matching the chain direction.
                if (list == parent.first) {
                    parent.first = list.prev;
                }
                if (list == parent.last) {
                    parent.last = list.next;
                }
                if (list.prev != null) {
                    list.prev.next = list.next;
                }
                if (list.next != null) {
                    list.next.prev = list.prev;
                }
            }
            // Runs even without an owner, so removing a node twice leaves it unlinked; value is
            // kept.
            list.owner = null;
            list.next = null;
            list.prev = null;
        }
    }
    
    public static final ListNode find(ListNode start, ListNode from, Object tag, Object value) {
        ListNode node = null;
        if (value != null) {
            if (from != null) {
                node = from;
            } else {
                node = start.first;
            }
            // Compares by reference, walking from first toward last; a null value returns null
            // without scanning.
            while (node != null && value != node.value) {
                node = node.prev;
            }
            return node;
        } else {
            return node;
        }
    }
    
    /**
     * Resets only this node's fields; neighbours and the owner's size are not touched.
     */
    public static final void detach(ListNode node) {
        node.owner = null;
        node.value = null;
        node.next = null;
        node.prev = null;
    }
}
