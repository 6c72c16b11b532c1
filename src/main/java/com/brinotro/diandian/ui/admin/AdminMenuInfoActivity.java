/*
 * Shows a form for a dish and saves it through ItemTask, filling the fields from DataManager when
 * an existing dish is found. Choosing an image takes two activity results: the gallery pick starts
 * the crop screen, and the crop result stores the output file and shows it. save checks caption
 * and price, packs the unit and price options with Dish.toInfoJson, and calls update or submit.
 * MenuCallback then sets RESULT_OK and closes the screen, except after a sold-out change.
 */
package com.brinotro.diandian.ui.admin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.task.ItemTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.ui.ImageCropActivity;
import com.brinotro.util.ToastUtil;

import java.io.File;

/**
 * Adds a dish (action "addFoodMenuInfo", extra "categoryId") or edits one (action
 * "updateFoodMenuInfo", extra "foodMenu" = dish id). Icon and photo are picked from the gallery
 * and cropped with ImageCropActivity. Returns RESULT_OK once the server took the change.
 */
public class AdminMenuInfoActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult. In onActivityResult, pick codes lead to crop
     * codes: 1 leads to 3 and 2 leads to 4.
     */
    static final int REQUEST_PICK_ICON = 1;
    static final int REQUEST_PICK_PHOTO = 2;
    static final int REQUEST_CROP_ICON = 3;
    static final int REQUEST_CROP_PHOTO = 4;

    private DataManager dataManager;
    /** The dish being edited; null when a new one is added. */
    Dish menu;
    private String categoryId;
    /**
     * Set only by a finished crop. When no new image was chosen, the null file is passed to
     * ItemTask.
     */
    File iconFile;
    File photoFile;

    private EditText captionEdit;
    private EditText priceEdit;
    private EditText unitEdit;
    private EditText summaryEdit;
    private CheckBox currentPriceCheck;
    private CheckBox inputAmountCheck;
    private CheckBox soldOutCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_menu_info);
        getActionBar().setHomeButtonEnabled(true);

        dataManager = ((MyApp) getApplication()).dataStore;
        captionEdit = (EditText) findViewById(R.id.edt_caption);
        priceEdit = (EditText) findViewById(R.id.edt_price);
        unitEdit = (EditText) findViewById(R.id.edt_unit);
        summaryEdit = (EditText) findViewById(R.id.edt_summary);
        currentPriceCheck = (CheckBox) findViewById(R.id.chk_current_price);
        inputAmountCheck = (CheckBox) findViewById(R.id.chk_input_amount);
        soldOutCheck = (CheckBox) findViewById(R.id.chk_sold_out);
        findViewById(R.id.img_icon).setOnClickListener(this);
        findViewById(R.id.img_photo).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        Intent intent = getIntent();
        // If getMenu returns null, the screen falls into add mode and takes categoryId from the
        // intent.
        if ("updateFoodMenuInfo".equals(intent.getAction())) {
            menu = dataManager.getMenu(intent.getStringExtra("foodMenu"));
        }
        if (menu != null) {
            setTitle("修改菜品");
            categoryId = menu.categoryId;
            captionEdit.setText(menu.caption);
            priceEdit.setText(String.valueOf(menu.price));
            unitEdit.setText(menu.unit);
            summaryEdit.setText(menu.summary);
            currentPriceCheck.setChecked(menu.currentPrices);
            inputAmountCheck.setChecked(menu.inputAmount);
            soldOutCheck.setChecked(menu.hasFlag(1));
            if (menu.icon != null) {
                ((ImageView) findViewById(R.id.img_icon)).setImageBitmap(BitmapFactory.decodeFile(menu.icon.getPath()));
            }
            if (menu.photoFile != null) {
                ((ImageView) findViewById(R.id.img_photo)).setImageBitmap(BitmapFactory.decodeFile(menu.photoFile.getPath()));
            }
            // The sold-out state of a stored dish changes at once, as at the kitchen.
            soldOutCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The box was checked above before this listener existed, so filling the form
                    // sent no update. Each later toggle sends one, with state() read at that
                    // moment.
                    new ItemTask(AdminMenuInfoActivity.this, new MenuCallback(AdminMenuInfoActivity.this))
                            .updateStatus(menu.id, dataManager.getRestaurant().id, state());
                }
            });
        } else {
            setTitle("新增菜品");
            categoryId = intent.getStringExtra("categoryId");
            // A new dish starts with the default unit; caption and price stay empty until entered.
            unitEdit.setText(Dish.createDefault().unit);
        }
    }

    /** Flag 1 of the state is "sold out"; the other flags are kept (a new dish starts at 2). */
    final Integer state() {
        // Example: a stored state of 6 (binary 110) gives 7 when checked and 6 when not, and a
        // state of 7 left unchecked gives 6. A stored dish whose state is null also starts from
        // the default.
        int state = menu != null && menu.state != null ? menu.state : Dish.createDefault().state;
        return soldOutCheck.isChecked() ? (state | 1) : (state & ~1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_icon:
            case R.id.img_photo: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // One handler serves both images; the request code records which image view was
                // tapped.
                startActivityForResult(intent, v.getId() == R.id.img_icon ? REQUEST_PICK_ICON : REQUEST_PICK_PHOTO);
                break;
            }
            case R.id.btn_save:
                save();
                break;
        }
    }

    private void save() {
        String caption = captionEdit.getText().toString();
        String price = priceEdit.getText().toString();
        // An empty caption or price marks the field and stops, so only the first empty field is
        // flagged.
        if (TextUtils.isEmpty(caption)) {
            captionEdit.setError(getString(R.string.error_field_required));
            captionEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(price)) {
            priceEdit.setError(getString(R.string.error_field_required));
            priceEdit.requestFocus();
            return;
        }
        String summary = summaryEdit.getText().toString();
        String moreInfo = Dish.toInfoJson(unitEdit.getText().toString(),
                currentPriceCheck.isChecked(), inputAmountCheck.isChecked());
        ItemTask task = new ItemTask(this, new MenuCallback(this));
        if (menu != null) {
            // state() folds the sold-out box in here as well, so an added dish carries it too.
            task.update(menu.id, caption, summary, Double.valueOf(price), iconFile, photoFile, state(), moreInfo);
        } else {
            task.submit(categoryId, caption, summary, Double.valueOf(price), iconFile, photoFile, state(), moreInfo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or crop, or one without data, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_ICON:
            case REQUEST_PICK_PHOTO: {
                // Icons are square thumbnails; photos keep a 4:3 frame.
                boolean icon = requestCode == REQUEST_PICK_ICON;
                Intent intent = new Intent(this, ImageCropActivity.class);
                intent.setData(data.getData());
                // The output is 200x200 pixels for an icon and 640x480 for a photo, each matching
                // its aspect ratio.
                intent.putExtra("aspect_x", icon ? 1 : 4);
                intent.putExtra("aspect_y", icon ? 1 : 3);
                intent.putExtra("output_x", icon ? 200 : 640);
                intent.putExtra("output_y", icon ? 200 : 480);
                startActivityForResult(intent, icon ? REQUEST_CROP_ICON : REQUEST_CROP_PHOTO);
                break;
            }
            case REQUEST_CROP_ICON:
                // The cropped file replaces any earlier choice and is shown at once. It is
                // uploaded only when the dish is saved.
                iconFile = (File) data.getSerializableExtra("output_file");
                ((ImageView) findViewById(R.id.img_icon)).setImageBitmap(BitmapFactory.decodeFile(iconFile.getPath()));
                break;
            case REQUEST_CROP_PHOTO:
                photoFile = (File) data.getSerializableExtra("output_file");
                ((ImageView) findViewById(R.id.img_photo)).setImageBitmap(BitmapFactory.decodeFile(photoFile.getPath()));
                break;
        }
    }

    final class MenuCallback extends TaskCallback {
        public MenuCallback(Context context) {
            super(context);
        }

        @Override
        protected void handleResult(int taskType, Object value) {
            // A result that arrives after the screen has started finishing is ignored, so it
            // neither sets a result nor finishes twice.
            if (isFinishing()) {
                return;
            }
            // RESULT_OK is set for a sold-out change too, so the caller still sees a change if the
            // user then leaves with back or home.
            setResult(RESULT_OK);
            // 4 is the sold-out change, which leaves the screen open.
            if (taskType == 4) {
                ToastUtil.show(AdminMenuInfoActivity.this, soldOutCheck.isChecked() ? "已设为沽清" : "已取消沽清");
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes without touching the result, so RESULT_OK is returned only if a task
            // already succeeded.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
