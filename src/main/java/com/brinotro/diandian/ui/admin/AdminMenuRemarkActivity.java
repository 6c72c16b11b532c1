/*
 * Edits the list of frequently used remarks for one dish, loaded from the application's data store
 * under the dish id. Remarks are added through the options menu and removed by long press, and
 * each change sets dirty; the adapter wraps remarkData.items itself, so these changes land in that
 * list. Saving turns the list into a JSON array sent through MiscTask, and SaveCallback closes the
 * screen once it succeeds. Leaving with unsaved changes asks first, and the id, the list and the
 * dirty mark survive activity recreation through the saved state.
 */
package com.brinotro.diandian.ui.admin;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.model.StringList;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.task.MiscTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.ToastUtil;

import org.json.JSONArray;

/**
 * 通用备注管理
 */
public class AdminMenuRemarkActivity extends ListActivity
        implements
            View.OnClickListener,
            AdapterView.OnItemLongClickListener {

    /**
     * Key for the dish id both in the starting intent and in the saved state.
     */
    public static String EXTRA_MENU_ID = "menu_id";

    /** 当前菜品项有了改变 */
    boolean dirty = false;
    /** 菜品ID */
    private String menuId;
    private StringList remarkData;
    ArrayAdapter<String> remarkAdapter = null;

    // 提示是否要关闭页面，有些变更未保存
    private void confirmExit() {
        // With unsaved changes the user is asked first: "否" closes without saving, "是" saves, and
        // the screen then closes only after the save succeeds.
        if (dirty) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(R.string.title_dlg_ask_to_save)
                    .setPositiveButton("否",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    finish();
                                }
                            })
                    .setNegativeButton("是",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    saveRemarks();
                                }
                            }).create().show();
        } else {
            finish();
        }
    }

    private void saveRemarks() {
        MiscTask task = new MiscTask(this, new SaveCallback(this));
        JSONArray array = new JSONArray();
        // Every current remark goes into the array in list order, e.g. remarks a and b become the
        // string ["a","b"].
        for (String remark : remarkData.items) {
            array.put(remark);
        }
        task.save(menuId, array.toString(), 1,
                null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save : {
                saveRemarks();
                break;
            }
            case R.id.btn_cancel : {
                finish();
                break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 从保存的状态或Intent中取得菜品ID
        if (savedInstanceState != null) {
            // A recreated activity takes the id from its saved state and ignores the intent.
            this.menuId = savedInstanceState.getString(EXTRA_MENU_ID);
        } else {
            this.menuId = getIntent().getStringExtra(EXTRA_MENU_ID);
        }

        remarkData = new StringList();
        if (this.menuId != null) {
            // Without an id nothing is loaded, and the list starts empty.
            SyncRecord data = ((MyApp) getApplication()).dataStore.getMisc(this.menuId);
            remarkData.load(data);
        }
        // Edits not yet saved come back with their dirty mark after a recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("remarks")) {
            remarkData.items = savedInstanceState.getStringArrayList("remarks");
            dirty = savedInstanceState.getBoolean("dirty");
        }

        // 初始化Android UI界面
        android.app.ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);

        setContentView(R.layout.activity_admin_menu_remarks);

        // The base onCreate runs only after the content view is set; the save and cancel buttons
        // and the list are looked up after it.
        super.onCreate(savedInstanceState);

        // 将窗体中元素与当前的Activity的onClick相关联
        View view = findViewById(R.id.btn_save);
        view.setOnClickListener(this);
        view = findViewById(R.id.btn_cancel);
        view.setOnClickListener(this);

        // 绑定数据和ListView关联
        ListView listView = getListView();
        listView.setOnItemLongClickListener(this);

        // The adapter wraps remarkData.items itself, so its add and remove change the list that
        // saveRemarks serializes and onSaveInstanceState stores.
        remarkAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_selectable_list_item, remarkData.items);
        setListAdapter(remarkAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.admin_menu_remarks, menu);
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, // parent为ListView
            View view,
            // view为长按时所选Item的View
            int position, // position为该Item的位置

            long id) // id为该行的id号，(从0开始获得)
    {
        // The remark is read now and captured, so the delete acts on the value pressed, not on a
        // position that may have moved.
        final String remark = (String) parent.getItemAtPosition(position);

        new AlertDialog.Builder(this).setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case 0 :
                        // 删除该行数据
                        dirty = true;
                        remarkAdapter.remove(remark);
                        break;
                }
            }
        }).create().show();

        // Returns false, so the long press is not reported as consumed.
        return false;
    }

    // 按了手机的返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and routed through the unsaved-changes check instead of
        // closing at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // 添加一个新备注
            case R.id.action_remark_add : {
                final EditText edittext = new EditText(this);
                new AlertDialog.Builder(this)
                        .setTitle("添加备注")
                        .setView(edittext)
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            android.content.DialogInterface dialog,
                                            int i) {
                                        DialogUtils.setShowing(dialog, true);
                                    }
                                })
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            android.content.DialogInterface dialog,
                                            int i) {
                                        String message = edittext.getText().toString();
                                        // On empty input the field gets an error and focus, and
                                        // setShowing is called with false, unlike the cancel and
                                        // success paths that pass true.
                                        if (TextUtils.isEmpty(message)) {
                                            edittext.setError(getString(R.string.error_field_required));
                                            edittext.requestFocus();
                                            DialogUtils.setShowing(dialog, false);
                                        } else {
                                            // A non-empty remark is appended to the end of the
                                            // list, and the list is marked unsaved.
                                            dirty = true;
                                            remarkAdapter.add(message);
                                            DialogUtils.setShowing(dialog, true);
                                        }
                                    }
                                }).create().show();
                break;
            }
            // 点击的是返回箭头
            case android.R.id.home : {
                // The home arrow goes through the same unsaved-changes check as the back key.
                confirmExit();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The id, the edited remarks and whether they are unsaved are kept for the recreation.
        outState.putString(EXTRA_MENU_ID, menuId);
        // The list is saved as edited, so deletions and additions not yet saved are restored in
        // onCreate.
        outState.putStringArrayList("remarks", remarkData.items);
        outState.putBoolean("dirty", dirty);

        super.onSaveInstanceState(outState);
    }

    private final class SaveCallback extends TaskCallback {
        public SaveCallback(Context context) {
            super(context);
        }

        @Override
        protected final void handleResult(int taskType, Object result) {
            // A success arriving after the screen began finishing does nothing; otherwise a toast
            // confirms the save and the screen closes.
            if (!AdminMenuRemarkActivity.this.isFinishing()) {
                ToastUtil.show(AdminMenuRemarkActivity.this, "保存常用备注成功");

                finish();
            }
        }
    }
}
