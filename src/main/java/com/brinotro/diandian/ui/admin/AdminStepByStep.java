package com.brinotro.diandian.ui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.task.TableTask;
import com.brinotro.diandian.task.CategoryTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.task.TaskResult;
import com.brinotro.util.DialogUtils;

import java.util.List;

/**
 * Setup guide, shown by AdminMainActivity while the restaurant has no tables. It leads the owner
 * through the first category, the first dish and the first table, taking the step from the stored
 * data each time, and then opens the admin home with param_show_guide false.
 */
public class AdminStepByStep extends Activity implements View.OnClickListener {

    private DataManager dataManager;
    /** 0 category, 1 dish, 2 table. */
    int step;
    private Category firstCategory;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppActivityManager.getInstance().pushActivity(this);
        setContentView(R.layout.activity_admin_step_by_step);
        dataManager = ((MyApp) getApplication()).dataStore;
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.btn_skip).setOnClickListener(this);
        showStep();
    }

    @Override
    protected void onDestroy() {
        AppActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    void showStep() {
        List<Category> categories = dataManager.getCategories();
        firstCategory = categories.isEmpty() ? null : categories.get(0);
        boolean hasDish = false;
        for (Category category : categories) {
            hasDish |= !dataManager.getMenusByCategory(category.id).isEmpty();
        }
        if (firstCategory == null) {
            step = 0;
        } else if (!hasDish) {
            step = 1;
        } else if (dataManager.getAllTables().isEmpty()) {
            step = 2;
        } else {
            openAdminMain();
            return;
        }
        String[] texts = {"第一步：添加菜品分类", "第二步：添加菜品", "第三步：添加餐桌"};
        String[] buttons = {"添加分类", "添加菜品", "添加餐桌"};
        ((TextView) findViewById(R.id.txt_step)).setText(texts[step]);
        ((Button) findViewById(R.id.btn_next)).setText(buttons[step]);
    }

    void openAdminMain() {
        Intent intent = new Intent(this, AdminMainActivity.class);
        intent.putExtra("param_show_guide", false);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_skip) {
            openAdminMain();
        } else if (step == 1) {
            Intent intent = new Intent(this, AdminMenuInfoActivity.class);
            intent.setAction("addFoodMenuInfo");
            intent.putExtra("categoryId", firstCategory.id);
            startActivityForResult(intent, 100);
        } else {
            showInputDialog();
        }
    }

    /**
     * Category caption for step 0; table name and seats (the table dialog of the admin home) for
     * step 2.
     */
    private void showInputDialog() {
        final View view;
        final EditText nameEdit;
        final EditText seatsEdit;
        if (step == 0) {
            nameEdit = new EditText(this);
            seatsEdit = null;
            view = nameEdit;
        } else {
            view = LayoutInflater.from(this).inflate(R.layout.admin_table_info, null);
            nameEdit = (EditText) view.findViewById(R.id.edt_name);
            seatsEdit = (EditText) view.findViewById(R.id.edt_numOfChair);
            view.findViewById(R.id.imgv_rq_code).setVisibility(View.GONE);
        }
        dialog = DialogUtils.showViewDialog(step == 0 ? "新增菜品分类" : "添加餐桌信息", view, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    DialogUtils.setShowing(dialog, true);
                    return;
                }
                EditText empty = TextUtils.isEmpty(nameEdit.getText()) ? nameEdit
                        : seatsEdit != null && TextUtils.isEmpty(seatsEdit.getText()) ? seatsEdit : null;
                if (empty != null) {
                    empty.setError(getString(R.string.error_field_required));
                    empty.requestFocus();
                    DialogUtils.setShowing(dialog, false);
                    return;
                }
                DialogUtils.setShowing(dialog, true);
                StepCallback callback = new StepCallback(AdminStepByStep.this);
                if (step == 0) {
                    new CategoryTask(AdminStepByStep.this, callback).submit(nameEdit.getText().toString());
                } else {
                    new TableTask(AdminStepByStep.this, callback).submitInfo(nameEdit.getText().toString(),
                            Integer.parseInt(seatsEdit.getText().toString()), null);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            showStep();
        }
    }

    final class StepCallback extends TaskCallback {
        public StepCallback(Context context) {
            super(context);
        }

        @Override
        protected void handleResult(int taskType, Object value) {
            // 202: the level of the restaurant allows no more tables; the server says why.
            if (value instanceof TaskResult && ((TaskResult) value).statusCode == 202) {
                DialogUtils.showMessage("提示", ((TaskResult) value).message, AdminStepByStep.this).show();
            }
            if (!isFinishing()) {
                showStep();
            }
        }
    }
}
