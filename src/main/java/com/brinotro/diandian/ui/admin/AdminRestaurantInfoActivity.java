/*
 * Edits the restaurant's name and description and, for a stored restaurant, its photos. The intent
 * action decides whether a stored restaurant is loaded. With none, the save button creates a
 * restaurant; otherwise it updates the stored one. Adding a photo runs as a chain of activity
 * results: pick from the gallery, crop, then upload through ImageTask. PhotoCallback then redraws
 * the photo strip from the local store after an upload or delete, and RestaurantCallback decides
 * what follows a create or an update.
 */
package com.brinotro.diandian.ui.admin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Photo;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.task.ImageTask;
import com.brinotro.diandian.task.RestaurantTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.ui.ImageCropActivity;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.ToastUtil;

import java.io.File;

/**
 * Name and description of the restaurant. Action "addRestaurantInfo" creates the owner's
 * restaurant (after login or registration) and goes on to the admin home; "modifyRestaurantInfo"
 * updates the stored one and shows its photos: one is added from the gallery, cropped with
 * ImageCropActivity, and deleted with a long press.
 */
public class AdminRestaurantInfoActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes told apart in onActivityResult; the crop request is started from the result of
     * the pick request.
     */
    static final int REQUEST_PICK_PHOTO = 1;
    static final int REQUEST_CROP_PHOTO = 2;

    private DataManager dataManager;
    /**
     * Null unless the action is "modifyRestaurantInfo" and the store returns a restaurant. The
     * photo controls and the update path depend on it being set.
     */
    private Restaurant restaurant;
    private EditText nameEdit;
    private EditText infoEdit;
    /**
     * Assigned only when a stored restaurant exists, which is also the only case in which
     * showPhotos runs.
     */
    private LinearLayout photoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_restaurant_info);
        setTitle(R.string.title_activity_restaurant_info);

        dataManager = ((MyApp) getApplication()).dataStore;
        nameEdit = (EditText) findViewById(R.id.edt_name);
        infoEdit = (EditText) findViewById(R.id.edt_info);
        // The save button and, for a stored restaurant, the add-photo button share onClick, which
        // tells them apart by view id.
        findViewById(R.id.btn_save).setOnClickListener(this);

        if ("modifyRestaurantInfo".equals(getIntent().getAction())) {
            restaurant = dataManager.getRestaurant();
        }
        if (restaurant != null) {
            // Home is enabled only when editing; when creating a restaurant, the action bar offers
            // no way back.
            getActionBar().setHomeButtonEnabled(true);
            nameEdit.setText(restaurant.name);
            infoEdit.setText(restaurant.info);
            // A restaurant being created has no id yet, so photos come with the stored one only.
            findViewById(R.id.panel_photos).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_add_photo).setOnClickListener(this);
            photoLayout = (LinearLayout) findViewById(R.id.layout_photos);
            showPhotos();
        }
    }

    private void showPhotos() {
        // The views are rebuilt from the store on each call, so repeated calls do not add
        // duplicate images.
        photoLayout.removeAllViews();
        for (final Photo photo : dataManager.getRestaurantPhotos()) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            // Each photo is decoded at full size from its local file path.
            image.setImageBitmap(BitmapFactory.decodeFile(photo.photo.getPath()));
            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogUtils.showMessageDialog("提示", "确定要删除该项吗？", AdminRestaurantInfoActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // The delete runs only on the confirmation's positive
                                        // button and uses the photo's id.
                                        new ImageTask(AdminRestaurantInfoActivity.this,
                                                new PhotoCallback(AdminRestaurantInfoActivity.this)).delete(photo.id);
                                    }
                                }
                            }).show();
                    return true;
                }
            });
            photoLayout.addView(image, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or crop, or one that returns no data, is ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_PHOTO) {
            // Photos keep a 4:3 frame, as a dish photo does.
            Intent intent = new Intent(this, ImageCropActivity.class);
            // The content URI from the gallery result is passed on to the crop screen.
            intent.setData(data.getData());
            intent.putExtra("aspect_x", 4);
            intent.putExtra("aspect_y", 3);
            // 640 by 480 keeps the 4:3 ratio given by aspect_x and aspect_y.
            intent.putExtra("output_x", 640);
            intent.putExtra("output_y", 480);
            startActivityForResult(intent, REQUEST_CROP_PHOTO);
        } else if (requestCode == REQUEST_CROP_PHOTO) {
            // restaurant is set here because the add-photo button is wired only for a stored
            // restaurant. The cropped file comes back as the "output_file" extra.
            new ImageTask(this, new PhotoCallback(this)).upload(restaurant.id,
                    (File) data.getSerializableExtra("output_file"));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_photo) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
            return;
        }
        // Any click that is not the add-photo button is taken as save.
        String name = nameEdit.getText().toString();
        String info = infoEdit.getText().toString();
        // Only the name is required; an empty description is saved as it is.
        if (TextUtils.isEmpty(name)) {
            nameEdit.setError(getString(R.string.error_field_required));
            nameEdit.requestFocus();
            return;
        }
        RestaurantTask task = new RestaurantTask(this, new RestaurantCallback(this));
        if (restaurant != null) {
            // Update passes the stored id, while submit below sends the username instead, because
            // a new restaurant has no id.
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
            // Type 1 is handled as the result of a create and any other type as the result of an
            // update.
            if (taskType == 1) {
                // A failed create has already said so; the form stays for another try.
                if (value != null) {
                    // A created restaurant leads on to the admin home, and this form is closed so
                    // that back does not return to it.
                    startActivity(new Intent(AdminRestaurantInfoActivity.this, AdminMainActivity.class));
                    finish();
                }
            } else {
                ToastUtil.show(AdminRestaurantInfoActivity.this, "修改餐厅信息成功");
                finish();
            }
        }
    }

    /** After a photo is added or deleted, the photos shown are read again from the local store. */
    final class PhotoCallback extends TaskCallback {
        public PhotoCallback(Context context) {
            super(context);
        }

        @Override
        protected void handleResult(int taskType, Object value) {
            // Redraws whatever the result, so the strip shows the store's state after both success
            // and failure.
            if (!isFinishing()) {
                showPhotos();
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
