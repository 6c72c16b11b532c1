/*
 * Reads and writes a few app settings in a private SharedPreferences file named "setting", opened
 * only when a non-null context is given. Without that file every getter returns a fixed fallback
 * and every setter does nothing. Setters commit at once, and two values are stored in encoded
 * form: the merge mode as its enum ordinal and the checkout print action as a zero-based index.
 */
package com.brinotro.diandian.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinotro.diandian.settings.MergeType;

public final class SettingsStore {
    public SharedPreferences preferences;

    // 是否在弹出取餐提示
    private final String foodCompletedNotifyKey = "FoodCompletedNotify";
    // 合单出品方式
    private final String kitchenMergeModeKey = "KitchenMergeMode";
    // 是否自动打印消费券
    private final String autoPrintBillKey = "AutoPrintBill";
    // 结账后打印消费券的操作
    private final String checkoutPrintBillActionKey = "CheckoutPrintBillAction";

    public static final class CheckoutPrintBillAction {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
        /**
         * Stored checkout actions are indexes into this array; values() hands out a copy so
         * callers cannot change it.
         */
        private static final int[] VALUES = new int[] { ONE, TWO, THREE };

        public static int[] values() {
            return VALUES.clone();
        }

        protected CheckoutPrintBillAction() {
        }
    }

    public SettingsStore(Context context) {
        if (context != null)
            this.preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public final boolean isFoodCompletedNotify() {
        boolean result = false;
        // Defaults to true when the key was never written, but is false when there are no
        // preferences.
        if (this.preferences != null)
            result = this.preferences.getBoolean(foodCompletedNotifyKey, true);

        return result;
    }

    public final void setKitchenMergeMode(MergeType type) {
        if (preferences != null) {
            SharedPreferences.Editor editor = this.preferences.edit();
            // Storing the ordinal ties saved values to the order of MergeType's constants; a null
            // type throws here.
            editor.putInt(kitchenMergeModeKey, type.ordinal());
            editor.commit();
        }
    }

    public final MergeType getKitchenMergeMode() {
        if (this.preferences == null)
            return MergeType.NONE;
        // No preferences gives NONE, while an unset key gives MERGE_FOOD.
        int mode = this.preferences.getInt(this.kitchenMergeModeKey, MergeType.MERGE_FOOD.ordinal());

        return MergeType.ofIndex(mode);
    }

    public final boolean isAutoPrintBill() {
        if (this.preferences == null)
            return false;

        return this.preferences.getBoolean(autoPrintBillKey, false);
    }

    public final void setAutoPrintBill(boolean autoPrintBill) {
        if (preferences != null) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean(autoPrintBillKey, autoPrintBill);
            editor.commit();
        }
    }

    public final int getCheckoutPrintBillAction() {
        int result = CheckoutPrintBillAction.ONE;
        if (this.preferences != null) {
            // The stored value is the action minus one: setting THREE stores 2, which reads back
            // as VALUES[2] = 3; an unset key reads 0, giving ONE.
            int index = this.preferences.getInt(checkoutPrintBillActionKey, CheckoutPrintBillAction.ONE - 1);

            result = CheckoutPrintBillAction.values()[index];
        }

        return result;
    }

    public final void setCheckoutPrintBillAction(int action) {
        if (this.preferences != null) {
            SharedPreferences.Editor editor = this.preferences.edit();
            // Callers are expected to pass ONE, TWO or THREE, since the getter uses the stored
            // value as an array index.
            editor.putInt(checkoutPrintBillActionKey, action - 1);
            editor.commit();
        }
    }

}
