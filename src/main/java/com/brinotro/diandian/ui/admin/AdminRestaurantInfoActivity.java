package com.brinotro.diandian.ui.admin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.task.OrderTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.ToastUtil;

/**
 * Name and description of the restaurant. Action "addRestaurantInfo" creates the owner's
 * restaurant (after login or registration) and goes on to the admin home; "modifyRestaurantInfo"
 * updates the stored one.
 */
public class AdminRestaurantInfoActivity extends Activity implements View.OnClickListener {

    private DataManager dataManager;
    private Restaurant restaurant;
    private EditText nameEdit;
    private EditText infoEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_restaurant_info);
        setTitle(R.string.title_activity_restaurant_info);

        dataManager = ((MyApp) getApplication()).dataStore;
        nameEdit = (EditText) findViewById(R.id.edt_name);
        infoEdit = (EditText) findViewById(R.id.edt_info);
        findViewById(R.id.btn_save).setOnClickListener(this);

        if ("modifyRestaurantInfo".equals(getIntent().getAction())) {
            restaurant = dataManager.getRestaurant();
        }
        if (restaurant != null) {
            getActionBar().setHomeButtonEnabled(true);
            nameEdit.setText(restaurant.name);
            infoEdit.setText(restaurant.info);
        }
    }

    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString();
        String info = infoEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            nameEdit.setError(getString(R.string.error_field_required));
            nameEdit.requestFocus();
            return;
        }
        OrderTask task = new OrderTask(this, new RestaurantCallback(this));
        if (restaurant != null) {
            task.update(name, info, restaurant.id);
        } else {
            // The owner is the user who logged in.
            task.submit(name, info, dataManager.getDevicePref("username"));
        }
    }

    final class RestaurantCallback extends TaskCallback {
        public RestaurantCallback(Context context) {
            super(context);
        }

        @Override
        protected void handleResult(int taskType, Object value) {
            if (isFinishing()) {
                return;
            }
            if (taskType == 1) {
                // A failed create has already said so; the form stays for another try.
                if (value != null) {
                    startActivity(new Intent(AdminRestaurantInfoActivity.this, AdminMainActivity.class));
                    finish();
                }
            } else {
                ToastUtil.show(AdminRestaurantInfoActivity.this, "修改餐厅信息成功");
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
