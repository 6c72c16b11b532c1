package com.brinotro.diandian.ui.waiter;

import android.view.View;
import android.widget.LinearLayout;

import com.brinotro.diandian.entity.model.Garnish;
import com.brinotro.diandian.widget.NumberView;

  final class DishEditDialog$4 implements NumberView.OnCountChangeListener
  {
    final DishEditDialog dishEditDialog;
    final Garnish garnish;
    final int position;
    final LinearLayout layout;
    final View row;

    DishEditDialog$4(DishEditDialog paramDishEditDialog, Garnish paramGarnish, int paramInt, LinearLayout paramLinearLayout, View paramView)
    {
      dishEditDialog = paramDishEditDialog;
      garnish = paramGarnish;
      position = paramInt;
      layout = paramLinearLayout;
      row = paramView;
    }

    public final void onCountChanged(double paramDouble)
    {
      // Truncates the count, so 2.7 becomes 2.
      garnish.quantity = (int)paramDouble;
      DishEditDialog.updateGarnish(dishEditDialog, position, garnish);
      // Only a count of exactly 0 removes the row. updateGarnish still receives the zero quantity
      // first.
      if (paramDouble == 0.0D)
        layout.removeView(row);
      dishEditDialog.refresh();
    }
  }
