/*
 * Manages set meals stored as misc records of type 5. loadSetmeals fills two parallel lists, the
 * parsed set meals and their record ids, so one position names both the meal and the record to
 * update or delete. showSetmealDialog edits a working list of ItemOption entries. showItems draws
 * that list, showItemActions changes an amount, adds an alternative or removes an entry, and
 * onActivityResult adds dishes picked in MenuSelector. Saving computes the original price from the
 * local menu and sends a MiscTask, whose SetmealCallback reloads the list.
 */
package com.brinotro.diandian.ui.admin;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.model.SetMeal;
import com.brinotro.diandian.model.SetMeal.ItemOption;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.task.MiscTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.ui.MenuSelector;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The set meals (misc records of type 5, read by the waiter's set-meal chooser). Each has a name,
 * a price and its dishes with amounts; a dish given alternatives (type 1) may be replaced by one of
 * them when ordering. Dishes are picked with MenuSelector.
 */
public class AdminSetmealListActivity extends ListActivity implements AdapterView.OnItemLongClickListener {

    /**
     * These codes tell onActivityResult whether the picked dish is a new item or an alternative
     * for pendingItem.
     */
    static final int REQUEST_DISH = 1;
    static final int REQUEST_OPTIONAL = 2;

    private DataManager dataManager;
    List<SetMeal> setmeals;
    /**
     * Same length and order as setmeals, because an id is added only together with its set meal.
     */
    List<String> recordIds;
    /** The dishes of the set meal in the open dialog. */
    List<ItemOption> items;
    /**
     * The item whose alternative is being picked. It is kept across the trip to MenuSelector
     * because the result arrives later in onActivityResult.
     */
    private ItemOption pendingItem;
    /**
     * Belongs to the open dialog and is replaced each time showSetmealDialog runs.
     */
    private LinearLayout itemsLayout;
    /**
     * Read by the dialog's own listener to report the validation outcome to
     * DialogUtils.setShowing.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppActivityManager.getInstance().pushActivity(this);
        getActionBar().setHomeButtonEnabled(true);
        setTitle("套餐");
        dataManager = ((MyApp) getApplication()).dataStore;
        getListView().setOnItemLongClickListener(this);
        loadSetmeals();
    }

    @Override
    protected void onDestroy() {
        AppActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    void loadSetmeals() {
        setmeals = new ArrayList<SetMeal>();
        recordIds = new ArrayList<String>();
        List<String> rows = new ArrayList<String>();
        for (SyncRecord record : dataManager.loadMiscByType(5)) {
            SetMeal setmeal = SetMeal.fromRecord(record);
            if (setmeal != null) {
                setmeals.add(setmeal);
                recordIds.add(record.recordId);
                // The row text is the name and the price with one decimal; a price of 38 gives
                // "name  ￥38.0".
                rows.add(String.format("%s  ￥%.1f", setmeal.name, setmeal.price));
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_add).setIcon(android.R.drawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case 1:
                showSetmealDialog(-1);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        new AlertDialog.Builder(this).setTitle(setmeals.get(position).name).setItems(new String[]{"编辑", "删除"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (which == 0) {
                    showSetmealDialog(position);
                } else {
                    // The record id comes from the parallel list at the pressed row's position.
                    new MiscTask(AdminSetmealListActivity.this, new SetmealCallback(AdminSetmealListActivity.this)).delete(recordIds.get(position));
                }
            }
        }).create().show();
        return true;
    }

    /**
     * position -1 adds a set meal. Name and price are required, and at least one dish.
     */
    void showSetmealDialog(final int position) {
        final SetMeal setmeal = position >= 0 ? setmeals.get(position) : null;
        // This is a new list, so adding and removing dishes leaves the stored meal's list alone.
        // The ItemOption objects themselves are shared with the loaded meal and are edited in
        // place.
        items = setmeal != null ? new ArrayList<ItemOption>(setmeal.items) : new ArrayList<ItemOption>();
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        final EditText nameEdit = new EditText(this);
        nameEdit.setHint("套餐名称");
        final EditText priceEdit = new EditText(this);
        priceEdit.setHint("价格");
        // Decimal number input keeps the price text parseable by Double.valueOf at save.
        priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (setmeal != null) {
            nameEdit.setText(setmeal.name);
            priceEdit.setText(String.valueOf(setmeal.price));
        }
        itemsLayout = new LinearLayout(this);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        Button addButton = new Button(this);
        addButton.setText("添加菜品");
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked dish comes back in onActivityResult and is appended to items.
                startActivityForResult(new Intent(AdminSetmealListActivity.this, MenuSelector.class), REQUEST_DISH);
            }
        });
        view.addView(nameEdit);
        view.addView(priceEdit);
        view.addView(itemsLayout);
        view.addView(addButton);
        // Draws the existing dishes before the dialog shows; later edits call showItems again.
        showItems();

        dialog = DialogUtils.showViewDialog(setmeal != null ? "修改套餐" : "新增套餐", view, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    DialogUtils.setShowing(dialog, true);
                    // The dishes were edited in place; reading the records again drops the edits.
                    loadSetmeals();
                    return;
                }
                // The name is checked before the price, and the dish list after both; only the
                // first missing one is reported.
                EditText empty = TextUtils.isEmpty(nameEdit.getText()) ? nameEdit : TextUtils.isEmpty(priceEdit.getText()) ? priceEdit : null;
                if (empty != null || items.isEmpty()) {
                    if (empty != null) {
                        empty.setError(getString(R.string.error_field_required));
                    } else {
                        ToastUtil.show(AdminSetmealListActivity.this, "请添加菜品");
                    }
                    DialogUtils.setShowing(dialog, false);
                    return;
                }
                DialogUtils.setShowing(dialog, true);
                // The original price is what the dishes cost one by one.
                double originalPrice = 0;
                for (ItemOption item : items) {
                    Dish dish = dataManager.getMenu(item.menuId);
                    // Each dish adds its menu price times its amount. A 12.0 dish with amount 2
                    // and an 8.0 dish with amount 1 give 32.0. A dish no longer in the local menu
                    // adds 0.
                    originalPrice += dish != null ? dish.price * item.amount : 0;
                }
                // An existing meal keeps its record id, so update replaces that record. A new meal
                // is saved under type 5, the type loadSetmeals reads.
                String recordId = setmeal != null ? recordIds.get(position) : null;
                SetMeal menu = new SetMeal(nameEdit.getText().toString(), Double.valueOf(priceEdit.getText().toString()),
                        originalPrice, items, recordId, null);
                MiscTask task = new MiscTask(AdminSetmealListActivity.this, new SetmealCallback(AdminSetmealListActivity.this));
                if (recordId != null) {
                    task.update(recordId, menu.toRecord().dataJson);
                } else {
                    task.save(null, menu.toRecord().dataJson, 5, null);
                }
            }
        });
        dialog.show();
    }

    /** One row per dish: "caption x amount", plus its alternatives. A tap edits the row. */
    void showItems() {
        itemsLayout.removeAllViews();
        for (final ItemOption item : items) {
            // %s prints the amount as a decimal number, for example "caption x 2.0".
            StringBuilder text = new StringBuilder(String.format("%s x %s", caption(item.menuId), item.amount));
            // Alternatives are listed only for items of type 1.
            if (item.type == 1) {
                for (String optional : item.optional) {
                    text.append(" / ").append(caption(optional));
                }
            }
            TextView row = new TextView(this);
            row.setText(text);
            row.setPadding(0, 16, 0, 16);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemActions(item);
                }
            });
            itemsLayout.addView(row);
        }
    }

    private String caption(String menuId) {
        Dish dish = dataManager.getMenu(menuId);
        // A dish missing from the local menu is shown by its raw menu id.
        return dish != null ? dish.caption : menuId;
    }

    void showItemActions(final ItemOption item) {
        new AlertDialog.Builder(this).setItems(new String[]{"修改数量", "添加可替换菜品", "删除"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case 0: {
                        final EditText amountEdit = new EditText(AdminSetmealListActivity.this);
                        amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        amountEdit.setText(String.valueOf(item.amount));
                        new AlertDialog.Builder(AdminSetmealListActivity.this).setTitle("数量").setView(amountEdit)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int w) {
                                        // Empty input leaves the amount unchanged; a new value
                                        // shows at once through showItems.
                                        if (!TextUtils.isEmpty(amountEdit.getText())) {
                                            item.amount = Double.valueOf(amountEdit.getText().toString());
                                            showItems();
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).create().show();
                        break;
                    }
                    case 1:
                        // Remembered until the picked dish comes back in onActivityResult.
                        pendingItem = item;
                        startActivityForResult(new Intent(AdminSetmealListActivity.this, MenuSelector.class), REQUEST_OPTIONAL);
                        break;
                    case 2:
                        // Removes the item from the working list only; the stored record changes
                        // when the dialog is saved.
                        items.remove(item);
                        showItems();
                        break;
                }
            }
        }).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // MenuSelector answers with result code 1 and the extra "menu".
        if (resultCode != 1 || data == null) {
            return;
        }
        Dish dish = (Dish) data.getSerializableExtra("menu");
        if (requestCode == REQUEST_DISH) {
            // Each pick appends a new entry, so picking the same dish twice gives two rows.
            items.add(new ItemOption(0, 1, dish.id, new ArrayList<String>()));
        } else if (requestCode == REQUEST_OPTIONAL && pendingItem != null) {
            // An item with alternatives is of type 1.
            pendingItem.type = 1;
            // Appends the picked dish's id to the pending item's alternatives; picking the same
            // dish again appends it again.
            pendingItem.optional.add(dish.id);
        }
        // Redraws the dish rows of the open dialog.
        showItems();
    }

    final class SetmealCallback extends TaskCallback {
        public SetmealCallback(Context context) {
            super(context);
        }

        @Override
        protected void handleResult(int taskType, Object value) {
            if (isFinishing()) {
                return;
            }
            // Task type 2 is taken as a delete and any other type as a save.
            ToastUtil.show(AdminSetmealListActivity.this, taskType == 2 ? "删除套餐成功" : "保存套餐成功");
            // The reload also drops any in-place item edits, so the list shows the store's state.
            loadSetmeals();
        }
    }
}
