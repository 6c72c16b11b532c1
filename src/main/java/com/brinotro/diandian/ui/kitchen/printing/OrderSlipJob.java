/*
 * Holds a snapshot of an order and its selected items taken at construction. When printed, it
 * rebuilds a CachedOrder from that snapshot and hands it to ReceiptWriter.printMenu. Unlike the
 * ticket classes, it sends no paper check or printer commands of its own, so those depend on
 * printMenu.
 */
package com.brinotro.diandian.ui.kitchen.printing;

import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.diandian.printer.PrinterException;
import com.brinotro.diandian.printing.receipt.ReceiptWriter;
import com.brinotro.util.DeviceId;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class OrderSlipJob extends PrintTask implements Serializable {
    private final String jobId = DeviceId.newId();
    private final String orderId;
    private final String tableName;
    private final String orderNo;
    private final String waiter;
    private final String customerName;
    private final String phone;
    private final String address;
    private final Date createTime;
    private final List<CachedOrder.BillItem> items;

    /**
     * Reads cached.order, so that field must be non-null; the items list is kept by reference.
     */
    public OrderSlipJob(CachedOrder cached, List<CachedOrder.BillItem> items) {
        orderId = cached.id;
        tableName = cached.tableName;
        CachedOrder.Order order = cached.order;
        orderNo = order.orderNo;
        waiter = order.waiter;
        customerName = order.customerName;
        phone = order.phone;
        address = order.address;
        createTime = cached.createTime;
        this.items = items;
    }

    @Override
    public final int getType() {
        return TaskType.ORDER_SLIP;
    }

    @Override
    public final String getJobId() {
        return jobId;
    }

    @Override
    public final boolean print(Printer printer, Map<String, Object> parameter) throws
            PrinterException, IOException {
        CachedOrder.Order order;
        CachedOrder cached;

        // Rebuild the cached order from the stored fields before printing it.
        try {
            // An IOException from building the order or converting it to JSON returns false before
            // the printer is touched.
            cached = new CachedOrder(orderId, null, tableName, "{}", "",
                    createTime, 0, 0, 0);
            order = new CachedOrder.Order(orderNo, waiter, items, customerName, phone, address);
            cached.order = order;
            cached.data = order.toJson();
        } catch (IOException e) {
            return false;
        }

        // The result of printMenu is returned unchanged, and both remaining arguments are passed
        // as null.
        return ReceiptWriter.printMenu(printer, cached, null, null);
    }
}
