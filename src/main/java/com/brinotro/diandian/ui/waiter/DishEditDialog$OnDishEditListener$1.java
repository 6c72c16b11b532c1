package com.brinotro.diandian.ui.waiter;

import android.content.DialogInterface;

  /**
   * Button handler that does nothing; it only holds the listener it was built with.
   */
  final class DishEditDialog$OnDishEditListener$1
    implements DialogInterface.OnClickListener
  {
    final DishEditDialog.OnDishEditListener listener;

    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
    }

     DishEditDialog$OnDishEditListener$1(DishEditDialog.OnDishEditListener paramOnDishEditListener)
    {
      listener = paramOnDishEditListener;
    }
  }
