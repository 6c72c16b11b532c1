/*
 * Captures an order's id, table, order number, waiter and contact fields, its time and the chosen
 * bill items at construction, and exposes them within the package alongside a fresh job id. Its
 * print sends nothing to the printer and returns false.
 */
package com.brinotro.diandian.ui.kitchen.printing;

import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.printer.Printer;
import com.brinotro.util.DeviceId;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class OrderPrintJob extends PrintTask implements Serializable {
    /**
     * Each instance gets its own id from DeviceId.newId, and getJobId returns it.
     */
    private final String jobId = DeviceId.newId();
    final String orderId;
    final String tableName;
    final String orderNo;
    final String waiter;
    final String customerName;
    final String phone;
    final String address;
    final Date createTime;
    final List<CachedOrder.BillItem> items;

    /**
     * cached.order must be non-null because its fields are read here; items is kept by reference.
     */
    public OrderPrintJob(CachedOrder cached, List<CachedOrder.BillItem> items) {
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
        return TaskType.ORDER;
    }

    @Override
    public final String getJobId() {
        return jobId;
    }

    @Override
    public final boolean print(Printer printer, Map<String, Object> parameter) {
        return false;
    }
}
