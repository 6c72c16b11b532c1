package com.brinotro.diandian.ui.kitchen;

final class KitchenManagementFragment$1 implements Runnable {

    final KitchenManagementFragment fragment;

    KitchenManagementFragment$1(KitchenManagementFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // searchInput is null before onCreateView runs, so filtering is skipped then, while the
        // adapter is still notified.
        if (fragment.searchInput != null) {
            fragment.filterItems(fragment.searchInput.getText().toString());
        }

        fragment.adapter.notifyDataSetChanged();
    }
}
