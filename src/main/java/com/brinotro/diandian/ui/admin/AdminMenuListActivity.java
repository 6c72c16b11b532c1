/*
 * Shows the dishes of one category, passed in as a serialized Category extra, in a drag-and-drop
 * list for an admin. A tap opens the edit screen, and a long press opens a menu for remarks,
 * category change, sorting and deletion. loadItems refetches the category's dishes from the
 * application's DataManager into menuItems, which the inner adapter reads directly, so a reload or
 * a row swap is only a field change plus a notify. Sort mode swaps the add button for save and
 * cancel buttons and shows drag grips. Saving sends the reordered list through ItemTask, while
 * cancel, back and home reload and so drop the new order. ItemTask results come back to
 * ItemCallback, which reloads the list and restores menuCategory when a category change fails.
 */
package com.brinotro.diandian.ui.admin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.task.ItemTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.BitmapUtils;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.ToastUtil;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.GripView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class AdminMenuListActivity extends Activity
        implements
            View.OnClickListener,
            AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {

    /**
     * True while rows can be dragged; it decides what taps, long presses, back and home do, and
     * whether rows show their grip.
     */
    private boolean sortMode = false;
    /** 应用的数据管理对象 */
    private DataManager dataManager;
    /** 菜单分类信息 */
    Category menuCategory;
    /**
     * Replaced as a whole on each loadItems; in sort mode it is reordered in place by swapItems,
     * and that order is what save sends.
     */
    private List<Dish> menuItems;

    private MenuItemAdapter adapter; // 主视图ListView的适配器对象
    private DynamicListView listView; // 主视图ListView。
    private AlertDialog dialog;

    /**
     * The first call builds the adapter and wires the list; later calls only swap in fresh data
     * and notify, because the adapter reads menuItems itself.
     */
    private void loadItems() {
        // 获得此分类下的菜品信息
        menuItems = dataManager.getMenusByCategory(menuCategory.id);

        if (adapter == null) {
            adapter = new MenuItemAdapter(this);

            listView = (DynamicListView) findViewById(R.id.activity_dynamiclistview_listview);

            listView.setAdapter(adapter);
            listView.enableDragAndDrop();
            // Drags can only start from the row's grip view, whose id is given here and matched in
            // getView.
            listView.setDraggableManager(new com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager(R.id.list_row_draganddrop_touchview));

            listView.setOnItemLongClickListener(this);
            listView.setOnItemClickListener(this);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * When reloadData is true the list is refetched, which throws away any unsaved reordering;
     * when false the in-memory order is kept and only the rows are redrawn so grips appear or
     * hide. The false branch needs the adapter, so loadItems must have run first, as onCreate
     * does.
     */
    private void setSortMode(boolean sortMode, boolean reloadData) {
        this.sortMode = sortMode;
        if (sortMode) {
            // 进入菜单排序模式
            findViewById(R.id.btn_add).setVisibility(View.GONE);
            findViewById(R.id.sort_buttons_layout).setVisibility(View.VISIBLE);
        } else {
            // 退出菜单排序模式
            findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
            findViewById(R.id.sort_buttons_layout).setVisibility(View.GONE);
        }
        if (reloadData) {
            // 重新加载数据
            loadItems();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shared result handler for the ItemTask calls started here: save, delete and category change.
     */
    final class ItemCallback extends TaskCallback {
        /** Set for a category change, which is taken back when it fails. */
        Category previousCategory;

        public ItemCallback(Context context) {
            super(context);
        }

        @Override
        public void handleError(int taskType, Exception error) {
            // Only a category change sets previousCategory, so only that path rolls menuCategory
            // back before the base error handling runs.
            if (previousCategory != null) {
                menuCategory = previousCategory;
            }
            super.handleError(taskType, error);
        }

        @Override
        protected final void handleResult(int taskType, Object result) {
            // A result arriving after the screen started finishing is ignored, so no views are
            // touched on a closing activity.
            if (!AdminMenuListActivity.this.isFinishing()) {
                // Only for task type 5 are the title and toast refreshed from menuCategory, which
                // the category-change path switched before starting its task; every successful
                // result then reloads the list.
                if (5 == taskType) {
                    AdminMenuListActivity.this.setTitle(menuCategory.caption);
                    ToastUtil.show(
                            AdminMenuListActivity.this,
                            String.format("已成功切换至“%s”分类中",
                                    menuCategory.caption));
                }
                loadItems();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Adding (100) falls through to editing (101), so both reload the list, and only
                // when the child screen returned RESULT_OK.
                case 100 :
                    // 新增菜品
                case 101 : {
                    // 修改菜品
                    loadItems();
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel : {
                setSortMode(false, true);
                break;
            }
            case R.id.btn_save : {
                String categoryId = menuCategory.id;
                if (menuItems != null) {
                    // The task saves the current in-memory order of menuItems, which drags have
                    // rearranged, under this category's id.
                    new ItemTask(this, new ItemCallback(this))
                            .save(categoryId, menuItems);
                }
                // No reload here: the list keeps the order just saved instead of being refetched
                // before the save finishes.
                setSortMode(false, false);

                break;
            }
            case R.id.btn_add : {
                // Reuses the incoming intent, so the menucategory extra travels along with the
                // categoryId extra and the add action.
                Intent intent = getIntent();
                intent.setClass(this, AdminMenuInfoActivity.class);
                intent.putExtra("categoryId", menuCategory.id);
                intent.setAction("addFoodMenuInfo");
                startActivityForResult(intent, 100);
                break;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_menu_list);

        android.app.ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        // Registered with AppActivityManager here and removed in onDestroy, so the two must stay
        // paired.
        AppActivityManager.getInstance().pushActivity(this);

        // All dish and category reads go through this application-wide store.
        dataManager = ((MyApp) getApplication()).dataStore;

        Intent intent = getIntent();
        if (intent != null) {
            menuCategory = (Category) intent.getSerializableExtra("menucategory");
        }

        // 没有参数传入?? 关闭此窗口
        if (menuCategory == null) {
            finish();
        } else {
            setTitle(menuCategory.caption);

            // 为各按钮绑定点击事件
            findViewById(R.id.btn_add).setOnClickListener(this);
            findViewById(R.id.btn_cancel).setOnClickListener(this);
            findViewById(R.id.btn_save).setOnClickListener(this);

            loadItems();
        }
    }

    @Override
    protected void onDestroy() {
        AppActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    // 单击一个菜品，打开菜品修改界面。
    @Override
    public void onItemClick(AdapterView<?> a, View view, int position,
            long rowId) {
        // Taps do nothing in sort mode, so picking up a row does not also open the editor.
        if (!sortMode) {
            Dish menu = menuItems.get(position);

            // 修改菜品
            Intent intent = new Intent(this, AdminMenuInfoActivity.class);
            intent.setAction("updateFoodMenuInfo");
            intent.putExtra("foodMenu", menu.id);
            startActivityForResult(intent, 101);
        }
    }

    // 长按后，弹出更多操作需求。
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        if (sortMode) {
            if (listView != null) {
                // 开始拖动
                listView.startDragging(position
                        - listView.getHeaderViewsCount());
            }
        } else {
            // The item is captured as final so the dialog callbacks still refer to this dish after
            // the list reloads.
            final Dish item = menuItems.get(position);
            new AlertDialog.Builder(this).setTitle(item.caption)
                    .setItems(new String[]{"常用备注管理", "更改分类", "排序", "删除"}, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int which) {
                            switch (which) {
                                case 1 : {
                                    // 修改分类
                                    List<Category> categories = dataManager.getCategories();

                                    // 构建列表选择器
                                    ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(AdminMenuListActivity.this, android.R.layout.simple_list_item_single_choice, categories);
                                    // Preselects the current category, e.g. index 2 when the third
                                    // category's id matches; if none matches, the first entry
                                    // stays selected.
                                    int checkedItem = 0;
                                    for (int i = 0; i < categories.size(); i++) {
                                        if (categories.get(i).id.equals(menuCategory.id)) {
                                            checkedItem = i;
                                            break;
                                        }
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AdminMenuListActivity.this);
                                    builder.setTitle("选择菜品分类")
                                        .setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
                                                // An empty listener is enough: the dialog keeps the
                                                // checked position, and the OK handler reads it.
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                        })
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ListView listView = ((AlertDialog) dialog).getListView();
                                                // Reads the choice from the dialog's own list view
                                                // at the moment OK is pressed.
                                                Category selectedCategory = (Category) listView.getItemAtPosition(listView.getCheckedItemPosition());
                                                // Choosing the same category does nothing, so no
                                                // task is started.
                                                if (!selectedCategory.id.equals(menuCategory.id)) {
                                                    ItemCallback callback = new ItemCallback(AdminMenuListActivity.this);
                                                    // menuCategory is switched before the task runs, so
                                                    // the reload on success lists the target category;
                                                    // previousCategory lets handleError switch it back.
                                                    callback.previousCategory = menuCategory;
                                                    menuCategory = selectedCategory;
                                                    // 将该菜品项改入所选分类中
                                                    new ItemTask(AdminMenuListActivity.this, callback).changeCategory(item.id, selectedCategory.id);
                                                }
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                    // Kept in the dialog field, so the category picker stays
                                    // reachable from the activity.
                                    dialog = builder.create();
                                    dialog.show();
                                    break;
                                }
                                case 2 : {
                                    // 进入排序模式，允许用户对列表进行手动排序。
                                    setSortMode(true, false);
                                    break;
                                }
                                case 3 : {
                                    // 删除菜品？
                                    DialogUtils.showMessageDialog("提示",
                                            "确定要删除该项吗？",
                                            AdminMenuListActivity.this,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(android.content.DialogInterface dialog,
                                                        int which) {
                                                    switch (which) {
                                                        case DialogInterface.BUTTON_POSITIVE : {
                                                            // The dish is deleted only on the positive button of
                                                            // the confirm dialog; on success ItemCallback
                                                            // reloads the list.
                                                            new ItemTask(AdminMenuListActivity.this, new ItemCallback(AdminMenuListActivity.this)).delete(item.id);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }).show();
                                    break;
                                }
                                case 0 : {
                                    // 路由: 到常用备注管理界面。
                                    Intent intent = new Intent(AdminMenuListActivity.this, AdminMenuRemarkActivity.class);
                                    // The remark screen reads the dish id under this extra key,
                                    // both at start and after recreation.
                                    intent.putExtra(AdminMenuRemarkActivity.EXTRA_MENU_ID,
                                            item.id);
                                    startActivity(intent);
                                    break;
                                }
                            }
                        }
                    }).create().show();
        }
        // Always reports the long press as consumed, in both modes.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean flag = true;
        // In sort mode, back leaves sort mode and reloads, dropping any unsaved order, and the key
        // is consumed; otherwise the default handling closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && sortMode) {
            // 如果当前是在排序模式的话，点击[返回]按钮就是退出排序模式。
            setSortMode(false, true);
        } else {
            flag = super.onKeyDown(keyCode, keyEvent);
        }
        return flag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            // 点击的是返回箭头
            case android.R.id.home : {
                // The home arrow behaves like back: it closes the screen normally but only leaves
                // sort mode while sorting, reloading the data.
                if (!sortMode) {
                    finish();
                } else {
                    setSortMode(false, true);
                }
                break;
            }
        }
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // MobclickAgent page tracking; the page end and pause here pair with the page start and
        // resume calls in onResume under the same page name.
        MobclickAgent.onPageEnd("菜单管理列表");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("菜单管理列表");
        MobclickAgent.onResume(this);
    }

    /**
     * Adapter over the activity's menuItems list rather than its own copy, so reloads and swaps
     * show up on the next notify.
     */
    private final class MenuItemAdapter extends com.nhaarman.listviewanimations.ArrayAdapter {
        private final Context context; // context

        MenuItemAdapter(Context context) {
            this.context = context;
        }

        private Dish getMenuItem(int position) {
            // A null list yields a null dish; getCount returns 0 for that case, so getView is not
            // asked for a row.
            return menuItems != null ? menuItems.get(position) : null;
        }

        @Override
        public final void swapItems(int originalPosition, int newPosition) {
            Dish item1 = menuItems.get(originalPosition);
            Dish item2 = menuItems.get(newPosition);
            menuItems.set(originalPosition, item2);
            menuItems.set(newPosition, item1);

            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return menuItems != null ? menuItems.size() : 0;
        }

        @Override
        public final Object getItem(int i) {
            return getMenuItem(i);
        }

        @Override
        public final long getItemId(int i) {
            // Row ids come from each dish's hashCode, which hasStableIds below declares stable
            // across data changes.
            return menuItems.get(i).hashCode();
        }

        @Override
        public final View getView(int position, View convertView,
                ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Rows are inflated only when no recycled view is supplied; the holder saves
                // repeated findViewById calls on recycled rows.
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.admin_menu_list_item, parent, false);
                holder = new ViewHolder();

                holder.imageView = ((ImageView) convertView.findViewById(R.id.img));
                holder.titleView = ((TextView) convertView.findViewById(R.id.title));
                holder.detailView = ((TextView) convertView.findViewById(R.id.detail));
                holder.gripView = ((GripView) convertView.findViewById(R.id.list_row_draganddrop_touchview));

                convertView.setTag(holder);

                ViewGroup.LayoutParams vlp = holder.imageView.getLayoutParams();
                // The thumbnail size is fixed at 100 by 100 once per inflated row, matching the
                // decode size used below.
                vlp.width = 100;
                vlp.height = 100;
                holder.imageView.setLayoutParams(vlp);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Grip visibility is reset on every bind, because a recycled row may come from the
            // other mode.
            if (sortMode) {
                holder.gripView.setVisibility(View.VISIBLE);
            } else {
                holder.gripView.setVisibility(View.GONE);
            }

            Dish menuItem = getMenuItem(position);

            if (menuItem.icon != null) {
                // Decodes the dish image sampled for a 100 by 100 target; a dish without an icon
                // gets a gray background and no bitmap instead.
                Bitmap thumb = BitmapUtils.decodeSampledBitmap(menuItem.icon, 100, 100);
                holder.imageView.setImageBitmap(thumb);
                holder.imageView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.imageView.setBackgroundColor(Color.GRAY);
                holder.imageView.setImageBitmap(null);
            }

            // 是否是缺货品吗?
            if (menuItem.hasFlag(1)) {
                Resources res = getResources();
                Drawable layers[] = new Drawable[2];
                layers[0] = holder.imageView.getDrawable();
                layers[1] = res.getDrawable(R.drawable.stockout);
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                holder.imageView.setImageDrawable(layerDrawable);
            }

            holder.titleView.setText(menuItem.caption);
            // Shows the price with one decimal after a yuan sign, e.g. 12.5 shows as ￥12.5 and 8
            // as ￥8.0.
            holder.detailView.setText(String.format("￥%.1f", menuItem.price));

            return convertView;
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }

        // 列表项视图缓存
        private final class ViewHolder {
            ImageView imageView; // 图片
            TextView titleView; // 标题
            TextView detailView; // 价格
            GripView gripView;
        }
    }

}
