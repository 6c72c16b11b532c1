/*
 * Holds mutable state for ordering at one table number given to the constructor: bill items,
 * old/new item pairs, current and pending orders, and three status flags. It also declares a
 * listener interface for order events. Other than the constructor, nothing here reads or changes
 * that state; other code uses the public fields directly.
 */
package com.brinotro.diandian.logic.sync;

import com.brinotro.diandian.entity.CachedOrder;

import java.util.ArrayList;
import java.util.List;

public final class OrderSession {

    public final List<CachedOrder.BillItem> items;
    public final List<ItemChange> changes;
    public CachedOrder currentOrder, pendingOrder;
    public boolean dirty, printed, synced;
    private String tableNo;

    /**
     * Pairs an old and a new BillItem with a changed flag; this class sets none of them.
     */
    public static final class ItemChange {
        public CachedOrder.BillItem oldItem;
        public CachedOrder.BillItem newItem;
        public boolean changed;
    }

    public interface OrderListener {

        void onRefresh();

        void onTableSwitched(String from, String to);

        void onOrderSubmitted(String orderName, String table, int brother, int from);

        void onItemsAdded(String orderName, List<CachedOrder.BillItem> items);

        void onItemsCancelled(String orderName, List<CachedOrder.BillItem> items);
    }

    public OrderSession(String tableNo) {
        this.tableNo = tableNo;
        // Both lists start empty and are final, so they are filled or cleared in place, never
        // replaced.
        this.items = new ArrayList<CachedOrder.BillItem>();
        this.changes = new ArrayList<ItemChange>();
    }
}
