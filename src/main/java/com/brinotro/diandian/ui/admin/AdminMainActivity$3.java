package com.brinotro.diandian.ui.admin;

import android.view.View;

/**
 * Opens the renewal page, then hides the hint (8 is View.GONE).
 */
final class AdminMainActivity$3 implements View.OnClickListener {
    final AdminMainActivity this$0;

    AdminMainActivity$3(AdminMainActivity activity) {
        this$0 = activity;
    }

    @Override
    public final void onClick(View v) {
        this$0.openRenewalPage();
        v.setVisibility(8);
    }
}
