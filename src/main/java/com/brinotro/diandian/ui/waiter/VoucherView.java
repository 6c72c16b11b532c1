/*
 * A horizontal-less linear layout wrapping one inflated voucher row that shows an amount and a
 * name.
 */
package com.brinotro.diandian.ui.waiter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.diandian.R;

public final class VoucherView extends LinearLayout {

	private TextView amountView, nameView;

	public VoucherView(Context context) {
		super(context);

		// Inflated without a parent and then added as the only child, so it takes the default
		// layout params of addView.
		View view = LayoutInflater.from(context).inflate(R.layout.waiter_pay_voucher_view, null);

		amountView = (TextView) view.findViewById(R.id.txt_pay_vertical_amount);
		nameView = (TextView) view.findViewById(R.id.txt_pay_vertical_name);

		addView(view);
	}

	public final void setAmount(double amount) {
		// Shows one decimal place, e.g. 8 as ¥8.0 and 12.5 as ¥12.5.
		amountView.setText(String.format("¥%.1f", amount));
	}

	public final void setName(String name) {
		nameView.setText(name);
	}
}
