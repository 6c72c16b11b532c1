package com.brinotro.diandian.ui.waiter;

import android.content.DialogInterface;

/**
 * Option 0 edits the item's remark in place. Option 1 opens the garnish picker. Other indexes do
 * nothing.
 */
final class DishEditDialog$3 implements DialogInterface.OnClickListener {
	final com.brinotro.diandian.ui.waiter.OrderCart.DishOrderItem item;
	final int position;
	final DishEditDialog dishEditDialog;

	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
	  switch (paramInt)
	  {
	  default:
	    return;
	  case 0:
	    new RemarkDialog(dishEditDialog.activity).show2(item, new RemarkDialog.OnRemarkEditedListener() {
	      public final void onRemarkEdited(String remark) {
	        DishEditDialog$3.this.item.remark = remark;
	        DishEditDialog$3.this.dishEditDialog.adapter.notifyDataSetChanged();
	      }
	    });
	    return;
	  case 1:
	    new GarnishDialog(dishEditDialog.activity).showGarnishDialog(item, new GarnishDialog.OnGarnishPickedListener() {
	      public final void onPicked(OrderCart.DishOrderItem pickedItem) {
	        // GarnishDialog hands back its own DishOrderItem, so the picked item must be written
	        // back at this position.
	        DishEditDialog.updateItem(DishEditDialog$3.this.dishEditDialog, DishEditDialog$3.this.position, pickedItem);
	        DishEditDialog$3.this.dishEditDialog.adapter.notifyDataSetChanged();
	      }
	    });
	    return;
	  }
	}

	 DishEditDialog$3(DishEditDialog paramDishEditDialog, OrderCart.DishOrderItem paramDishOrderItem, int paramInt)
	  {
	    dishEditDialog = paramDishEditDialog;
	    item = paramDishOrderItem;
	    position = paramInt;
	  }
}
