/*
 * Carries the inputs for one checkout request as public mutable fields; OrderService.checkOut
 * reads order.id, cashier, total, discount, deduction, paid and, when it is not null, paidRecords
 * into the request body.
 */
package com.brinotro.diandian.logic.sync;

import com.brinotro.diandian.entity.LocalBill;

import java.util.List;

public final class CheckoutInfo {
    
    public LocalBill order;
    public String cashier;
    public double total;
    public int discount;
    public double deduction;
    public double paid;
    /**
     * When null, the paids key is left out of the request entirely rather than sent as an empty
     * list.
     */
    public List<LocalBill.PaymentChannel> paidRecords;

    public CheckoutInfo(LocalBill order, String cashier, double total, int discount, double deduction, double paid, List<LocalBill.PaymentChannel> paidRecords) {

        this.order = order;
        this.cashier = cashier;
        this.total = total;
        this.discount = discount;
        this.deduction = deduction;
        this.paid = paid;
        this.paidRecords = paidRecords;
    }
}
