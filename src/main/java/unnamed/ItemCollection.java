/*
 * Layout node that groups child nodes and caches their count, summed size and a copy sorted by
 * DEPTH_ORDER; updateLayout must run after items changes, or getTotalSize and sortedItems stay
 * stale.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

public abstract class ItemCollection
        extends LayoutNode {

    public static final KindComparator DEPTH_ORDER = new KindComparator(28);
    public int count;
    public int totalSize;

    public final ArrayList items;
    public final ArrayList sortedItems;

    public ItemCollection() {
        this.count = 0;
        this.totalSize = 0;
        this.items = new ArrayList();
        this.sortedItems = new ArrayList();
    }

    public final void updateLayout() {
        this.count = this.items.size();
        this.totalSize = 0;
        // Every element of items must be a LayoutNode, or the loop throws ClassCastException.
        for (final LayoutNode next : (ArrayList<LayoutNode>) this.items) {
            this.totalSize += next.getTotalSize();
        }
        this.sortedItems.clear();
        this.sortedItems.addAll(this.items);
        // Collections.sort is stable, so items that compare equal keep their insertion order.
        Collections.sort(this.sortedItems, DEPTH_ORDER);
    }

    @Override
    public final int getTotalSize() {
        return this.totalSize;
    }

    @Override
    public final void invalidate() {
        for (final LayoutNode node : (ArrayList<LayoutNode>) this.items) {
            node.invalidate();
        }
    }
}
