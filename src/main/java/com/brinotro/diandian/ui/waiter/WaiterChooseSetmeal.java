/*
 * Lets a waiter review a set meal's dishes, swap the replaceable ones, and return the choice to
 * the calling screen. onCreate builds a SelectedSetmeal either from a stored record named by
 * "param_id" or from one passed back under "param_chose_setmeal". It then lists the items through
 * the inline adapter. Tapping a replaceable row opens a picker whose choice overwrites that row's
 * entry in the selection's dish list. OK refuses to return while any chosen dish carries flag 1,
 * and otherwise returns the selection under the same extra key.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.model.SetMeal;
import com.brinotro.diandian.model.SetMeal.ItemOption;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.util.NumberUtils;
import com.brinotro.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WaiterChooseSetmeal extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Static, so every instance shares one cache; it is created by the first onCreate that gets
     * past the checks and is reused afterwards.
     */
    private static BitmapCache imageCache;
    private SelectedSetmeal selection;
    private LocalCacheStore dataStore;
    private MenuCache menuRepository;
    private TextView priceText, originalPriceText;
    private ListView itemList;

    /**
     * Serializable so it can travel in an Intent extra. menuItems runs parallel to setmeal.items
     * by index: entry i is the dish chosen for item i, starting as that item's default menuId
     * looked up in MenuCache.
     */
    public static final class SelectedSetmeal implements Serializable {
        SetMeal setmeal;
        List<Dish> menuItems;
        boolean soldOut = false;

        public SelectedSetmeal(final SetMeal setmeal) {
            MenuCache repo = MenuCache.instance;
            if (repo != null) {
                this.setmeal = setmeal;
                menuItems = new ArrayList<Dish>();

                for (ItemOption item : setmeal.items) {
                    Dish dish = repo.getMenuById(item.menuId);
                    menuItems.add(dish);
                    // A default dish absent from the cache stays as a null entry and marks the
                    // whole set meal soldOut, which makes onCreate close the screen.
                    if (dish == null)
                        soldOut = true;
                }
            }
        }

        public final ItemOption getSetmealItem(int position) {
            return setmeal.items.get(position);
        }
    }

    /**
     * Row count comes from setmeal.items, but the dish shown comes from menuItems at the same
     * position, so replacements made in onItemClick appear after notifyDataSetChanged.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public final int getCount() {
            return selection.setmeal.items.size();
        }

        @Override
        public final Object getItem(int position) {
            return selection.getSetmealItem(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        private static final String optional_flag = "（可替换）";

        @Override
        public final View getView(int position, View convertView,
                ViewGroup parent) {
            final ItemOption itemOption = selection.getSetmealItem(position);
            final  Dish menuItem = selection.menuItems.get(position);
            View contentView = null;
            if (convertView != null) {
                contentView = convertView;
            } else {
                contentView = getLayoutInflater().inflate(
                        R.layout.admin_setmeal_item, parent, false);
            }
            contentView.setTag(position);

            // A null dish shows a cancel icon and the not-chosen hint in place of a dish.
            if (menuItem == null) {
                ImageView imageView = (ImageView) contentView
                        .findViewById(R.id.icon);
                TextView textView = (TextView) contentView
                        .findViewById(R.id.title);
                imageView.setImageResource(R.drawable.ic_menu_close_clear_cancel);

                textView.setText(R.string.hint_not_chose);
            } else {
                ImageView deleteBtn = (ImageView) contentView
                        .findViewById(R.id.delete);

                // The suffix is "/" plus the item amount formatted by NumberUtils with a "%.2f"
                // pattern, followed by the dish unit.
                String suffix = String.format("/%s%s", NumberUtils.format(
                        itemOption.amount, "%.2f", true, null), menuItem.unit);
                // type 1: replaceable item
                if (itemOption.type == 1) {
                    // Replaceable rows get the marker text and a visible more icon; other rows
                    // hide it, which matters because a recycled view may still show it from an
                    // earlier row.
                    suffix = suffix + optional_flag;
                    deleteBtn.setImageResource(R.drawable.ic_menu_more);
                    deleteBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteBtn.setVisibility(View.GONE);
                }

                ImageView imageView = (ImageView) contentView
                        .findViewById(R.id.icon);
                TextView textView = (TextView) contentView
                        .findViewById(R.id.title);

                if (menuItem.icon != null) {
                    imageView.setImageBitmap(imageCache.loadFile(menuItem.icon));
                } else {
                    imageView.setImageBitmap(imageCache.loadResource(
                            getResources(), R.drawable.default_menu_small));
                }
                if (suffix != null) {
                    textView.setText(menuItem.displayCaption() + suffix);
                } else {
                    textView.setText(menuItem.displayCaption());
                }
            }

            return contentView;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.waiter_choose_setmeal);
        super.onCreate(savedInstanceState);

        MyApp app = (MyApp) getApplication();
        dataStore = app.dataStore;
        menuRepository = MenuCache.getInstance(dataStore);

        Intent intent = getIntent();
        if (intent != null) {
            // A "param_id" extra takes priority, reading the set meal from the local store with
            // its default dishes. Only when it is absent is a previously returned SelectedSetmeal
            // accepted.
            String id = intent.getStringExtra("param_id");
            if (id != null) {
                SyncRecord r = dataStore.getMisc(id);
                if (r != null) {
                    selection = new SelectedSetmeal(SetMeal.fromRecord(r));
                }
            } else {
                Serializable obj = intent
                        .getSerializableExtra("param_chose_setmeal");
                if (obj != null && obj instanceof SelectedSetmeal) {
                    selection = (SelectedSetmeal) obj;
                }
            }
        }

        // With no usable selection the screen closes silently; a set meal with a missing default
        // dish shows its name in an error and closes.
        if (selection == null) {
            finish();
        } else if (selection.soldOut) {
            String error = getResources().getString(
                    R.string.hint_setmeal_miss_menu, selection.setmeal.name);
            ToastUtil.showError(this, error);
            finish();
        } else {
            if (imageCache == null) {
                // The cache gets the icon width dimension and 0.8 of it, so a width of 100 px
                // gives 80 as the second argument.
                int imgWidth = getResources().getDimensionPixelSize(
                        R.dimen.waiter_menu_icon_width);
                imageCache = new BitmapCache(imgWidth,
                        (int) (imgWidth * 0.8));
            }

            this.priceText = (TextView) findViewById(R.id.price);
            this.originalPriceText = (TextView) findViewById(R.id.ori_price);

            itemList = (ListView) findViewById(R.id.items);
            itemList.setOnItemClickListener(this);
            itemList.setAdapter(adapter);

            SetMeal menu = selection.setmeal;

            this.setTitle(menu.name);
            priceText.setText(Double.toString(menu.price));
            originalPriceText.setText(Double.toString(menu.originalPrice));

            findViewById(R.id.btn_ok).setOnClickListener(this);
            findViewById(R.id.btn_cancel).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_ok:
            // Stops at the first dish flagged 1 and keeps the screen open with its caption in a
            // toast. Every dish must therefore clear this check before the selection is returned.
            String soldOutCaption = null;
            for (Dish dish : selection.menuItems) {
                // flag 1: out of stock
                if (dish.hasFlag(1)) {
                    soldOutCaption = dish.caption;
                    break;
                }
            }
            if (soldOutCaption != null) {
                String error = String.format("%s 缺货，请更换为其它菜品", soldOutCaption);
                ToastUtil.show(this, error);
                return;
            }

            // The result uses the key that onCreate reads, so the caller can reopen this screen
            // with it to edit the choice.
            Intent intent = new Intent();
            intent.putExtra("param_chose_setmeal", selection);
            setResult(RESULT_FIRST_USER, intent);

        // No break above, so after setting the result the OK case falls through here and finishes.
        case R.id.btn_cancel:
            finish();
            break;
        }
    }

    /**
     * Row whose dish the open picker will replace; set just before the dialog is shown and read in
     * its callback.
     */
    private int pendingIndex;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        ItemOption option = selection.getSetmealItem(position);

        if (option.type == 1) {
            final List<Dish> candidates;
            // Slot 0 of options and candidates is the default menuId, and the rest follow
            // option.optional in order. The dialog's which index therefore maps straight into
            // candidates: two alternatives give three entries.
            String[] options = new String[option.optional.size() + 1];
            int index = 0;

            candidates = new ArrayList<Dish>();
            Dish item = menuRepository.getMenuById(option.menuId);
            candidates.add(item);
            // A dish missing from the cache is listed as not chosen; picking it changes nothing.
            options[index++] = item != null ? item.caption : getString(R.string.hint_not_chose);

            for (String opt : option.optional) {
                item = menuRepository.getMenuById(opt);
                candidates.add(item);
                options[index++] = item != null ? item.caption : getString(R.string.hint_not_chose);
            }

            pendingIndex = position;
            new AlertDialog.Builder(this)
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            try {
                                Dish item = candidates.get(which);
                                if (item != null) {
                                    // Only menuItems changes; setmeal.items keeps its ids, so the
                                    // picker always offers the same list.
                                    selection.menuItems.set(pendingIndex,
                                            item);
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }).create().show();
        }

    }
}
