/*
 * Manages the restaurant's employee accounts in a list fragment, loading them through UserTask for
 * the restaurant held in the local DataManager store. The add button and the long-press edit item
 * open showUserDialog. Its form builds a new Employee or modifies an existing one and sends it
 * with UserTask submit or update, while long-press delete sends the username. Every task reports
 * to a UserCallback, which re-enables and dismisses the shared form dialog and shows a toast after
 * add, update or delete before reloading. The load result fills the adapter and switches between
 * the list and the empty hint.
 */
package com.brinotro.diandian.ui.admin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.api.ErrorCodes;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.task.UserTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.ToastUtil;

import java.util.List;

public class AdminUserFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Set only by the load result (task type 6). UserAdapter reads it on every call and treats
     * null as empty.
     */
    private List<Employee> users;
    private UserAdapter adapter;
    /**
     * Username field of the latest form dialog, kept so UserCallback can mark a duplicate-username
     * error on it.
     */
    private EditText usernameEdit;
    /**
     * Latest form dialog. Both UserCallback paths re-enable it with DialogUtils.setShowing and
     * dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Hint shown in place of the list when a load returns no users.
     */
    private LinearLayout emptyHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_admin_user, container, false);
        // 添加按钮
        View addBtn = layout.findViewById(R.id.btn_add);
        addBtn.setOnClickListener(this);
        // 未添加用户时提示
        emptyHint = (LinearLayout) layout.findViewById(R.id.not_users_hint);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemLongClickListener(this);

        // The load is asynchronous, so no adapter is attached until the task type 6 result
        // arrives.
        loadUsers();
    }

    private void loadUsers() {
        // 加载用户列表
        UserTask userTask = new UserTask(getActivity(), new UserCallback(getActivity()));
        MyApp application = (MyApp) getActivity().getApplication();
        DataManager dataManager = application.dataStore;
        // Users are loaded per restaurant. With no restaurant stored, no request is sent and the
        // list stays without an adapter.
        Restaurant restaurant = dataManager.getRestaurant();
        if (restaurant != null) {
            userTask.load(restaurant.id);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                // 添加
                showUserDialog(null);
                break;
        }
    }

    /**
     * 显示用户信息
     *
     * @param user 要被修改的用户信息，如果未null那么视为添加用户
     */
    private void showUserDialog(final Employee user) {
        final String title = (user == null) ? "添加用户" : "修改用户信息";
        Context context = getView().getContext();
        LayoutInflater factory = LayoutInflater.from(context);
        // emptyHint is passed only to supply layout parameters; with attachToRoot false, the form
        // is not added to it.
        View dialogView = factory.inflate(R.layout.view_admin_user_info, emptyHint, false);
        final TableRow passwordRow = (TableRow) dialogView.findViewById(R.id.row_password);
        final EditText usernameEdit = (EditText) dialogView.findViewById(R.id.edt_username);//用户名
        this.usernameEdit = usernameEdit;
        final EditText passwordEdit = (EditText) dialogView.findViewById(R.id.edt_password);

        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.edt_name);//姓名
        final EditText phoneEdit = (EditText) dialogView.findViewById(R.id.edt_cellphone);//手机
        final Spinner typeSpinner = (Spinner) dialogView.findViewById(R.id.spinner_user_type);//用户类型
        // Entry order comes from R.array.user_types. The switches below map spinner positions to
        // role codes and back.
        typeSpinner.setAdapter(ArrayAdapter.createFromResource(getActivity(),
                R.array.user_types, android.R.layout.simple_spinner_dropdown_item));

        // 如果编辑那么显示用户信息
        // When editing, the password row is hidden and no password is sent. The username is locked
        // because delete identifies the user by user.name.
        if (user != null) {
            // 不用显示密码
            passwordRow.setVisibility(View.GONE);
            usernameEdit.setText(user.name);
            usernameEdit.setEnabled(false);
            nameEdit.setText(user.realName);
            phoneEdit.setText(user.cellPhone);
            // Maps role to spinner position: 1 to 1, 2 to 2, 3 to 0, and 4 to 3. Any other role
            // keeps position 0. The save path below inverts this, so a role 3 user shows the first
            // entry and saves as 3 again.
            switch (user.role) {
                case 1:
                    typeSpinner.setSelection(1);
                    break;
                case 2:
                    typeSpinner.setSelection(2);
                    break;
                case 3:
                    typeSpinner.setSelection(0);
                    break;
                case 4:
                    typeSpinner.setSelection(3);
                    break;
            }

        }
        this.dialog = DialogUtils.showViewDialog(title, dialogView, context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Set to false before validation on this dialog. The success path does not
                        // reset it; UserCallback sets it to true and dismisses the dialog when the
                        // task returns.
                        DialogUtils.setShowing(dialog, false);

                        // 检查结果, 保存提交数据或返回提示错误
                        String username = usernameEdit.getText().toString();
                        String password = passwordEdit.getText().toString();
                        String name = nameEdit.getText().toString();
                        String phone = phoneEdit.getText().toString();

                        // The default of 3 matches spinner position 0, the entry that role 3 maps
                        // to on display.
                        int role = 3;
                        switch (typeSpinner.getSelectedItemPosition()) {
                            case 0:
                                role = 3;
                                break;
                            case 1:
                                role = 1;
                                break;
                            case 2:
                                role = 2;
                                break;
                            case 3:
                                role = 4;
                                break;
                        }

                        boolean cancel = false;
                        View focusView = null;

                        // Both checks run, so every empty required field gets an error. focusView
                        // ends on the last failing field; with both empty, the name field takes
                        // focus.
                        if (TextUtils.isEmpty(username)) {
                            focusView = usernameEdit;
                            usernameEdit.setError(getString(R.string.error_field_required));
                            cancel = true;
                        }

                        if (TextUtils.isEmpty(name)) {
                            focusView = nameEdit;
                            nameEdit.setError(getString(R.string.error_field_required));
                            cancel = true;
                        }
                        if (cancel) {
                            focusView.requestFocus();
                        } else {
                            UserTask userTask = new UserTask(getActivity(), new UserCallback(getActivity()));
                            if (user == null) {
                                // 添加
                                MyApp application = (MyApp) getActivity().getApplication();
                                DataManager dataManager = application.dataStore;
                                Restaurant restaurant = dataManager.getRestaurant();
                                // If no restaurant is stored, the new user is not submitted.
                                if (restaurant != null) {
                                    Employee employee = new Employee();
                                    employee.name = username;
                                    employee.realName = name;
                                    employee.cellPhone = phone;
                                    // The password is used only when adding, since the edit dialog
                                    // hides its row.
                                    employee.password = password;
                                    employee.setRole(role);
                                    employee.restaurantId = restaurant.id;
                                    userTask.submit(employee);
                                }
                            } else {
                                // 修改
                                // The edit changes the list's Employee object in place before the
                                // update request is sent.
                                user.name = username;
                                user.realName = name;
                                user.cellPhone = phone;
                                user.setRole(role);
                                userTask.update(user);
                            }
                        }
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        // 当我们取消对话框的关闭
                        DialogUtils.setShowing(dialog, true);
                        break;
                }
            }
        });
        this.dialog.show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from UserAdapter.getItem, so it is the Employee from users at that
        // position.
        final Employee user = (Employee) parent.getItemAtPosition(position);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(String.format("用户（%s）", user.realName))
                .setItems(new String[]{"编辑", "删除"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                showUserDialog(user);
                                break;
                            case 1:
                                DialogUtils.showMessageDialog("提示", "确定要删除该用户吗？", getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case Dialog.BUTTON_POSITIVE:
                                                UserTask userTask = new UserTask(getActivity(), new UserCallback(getActivity()));
                                                userTask.delete(user.name);
                                                break;
                                            case Dialog.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                }).show();
                                break;
                        }
                    }
                });
        dialog.create().show();
        return false;
    }

    // 用户请求回调
    final class UserCallback extends TaskCallback {
        public UserCallback(Context context) {
            super(context);
        }

        @Override
        public void handleError(int taskType, final Exception error) {

            // Error handling runs only while the activity exists and is not finishing. The switch
            // runs on the calling thread; only the dismissal below is posted to the UI thread.
            if (getActivity() != null && !getActivity().isFinishing()) {

                switch (ErrorCodes.fromException(error)) {
                    // A duplicate username marks the field and returns early, so the form is not
                    // dismissed. Without a saved field, control falls through to the dismissal.
                    case UserExistException:
                        if (AdminUserFragment.this.usernameEdit != null) {
                            AdminUserFragment.this.usernameEdit.setError("该用户名已被注册");
                            AdminUserFragment.this.usernameEdit.requestFocus();
                            return;
                        }
                        break;
                    // Shows a message and returns, leaving the form open.
                    case KitchenExistException:
                        Dialog dialog = DialogUtils.showMessage("提示", "只能有一个后厨房管理员", AdminUserFragment.this.getActivity());
                        dialog.show();
                        return;
                    default:
                        // Other errors use TaskCallback's default handling and then dismiss the
                        // form.
                        super.handleError(taskType, error);
                        break;
                }

                // Re-enables and closes the form on the UI thread after a default-handled error or
                // an unmarked duplicate.
                AdminUserFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (AdminUserFragment.this.dialog != null) {
                            DialogUtils.setShowing(AdminUserFragment.this.dialog, true);
                            AdminUserFragment.this.dialog.dismiss();
                        }
                    }
                });

            }
        }


        @Override
        protected void handleResult(int taskType, Object result) {
            // Every result first closes any open form on the UI thread, then acts on its task
            // type.
            if (getActivity() != null && !getActivity().isFinishing()) {
                // 关闭对话框或取消标志
                AdminUserFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (AdminUserFragment.this.dialog != null) {
                            DialogUtils.setShowing(AdminUserFragment.this.dialog, true);
                            AdminUserFragment.this.dialog.dismiss();
                        }
                    }
                });

                // Task types 1, 2 and 3 are the add, update and delete results, and each one
                // reloads the list. Type 6 carries the loaded List<Employee>.
                switch (taskType) {
                    case 1:
                        // 刷新数据
                        ToastUtil.showToast(getActivity(), "添加成功");
                        loadUsers();
                        break;
                    case 2:
                        // 刷新数据
                        ToastUtil.showToast(getActivity(), "修改成功");
                        loadUsers();
                        break;
                    case 3:
                        // 刷新数据
                        ToastUtil.showToast(getActivity(), "删除成功");
                        loadUsers();
                        break;
                    case 6:
                        // The result is cast without a check. A null result is treated as a failed
                        // load and only shows a toast.
                        AdminUserFragment.this.users = (List<Employee>) result;
                        if (AdminUserFragment.this.users != null) {
                            if (AdminUserFragment.this.adapter == null) {
                                AdminUserFragment.this.adapter = new UserAdapter();
                                // The adapter is created once. Later loads only notify it, because
                                // it reads the users field directly.
                                getListView().setAdapter(AdminUserFragment.this.adapter);
                            } else {
                                AdminUserFragment.this.adapter.notifyDataSetChanged();
                            }
                            // An empty list hides the list view and shows the hint; a non-empty
                            // list does the reverse.
                            boolean flagNotUsers = AdminUserFragment.this.users.size() <= 0;
                            getListView().setVisibility(flagNotUsers ? View.GONE : View.VISIBLE);
                            emptyHint.setVisibility(flagNotUsers ? View.VISIBLE : View.GONE);
                        } else { // 获取失败

                            ToastUtil.showToast(getActivity(), "获取用户列表失败");
                        }
                        break;
                }
            }

        }
    }


    private final class UserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Before the first load completes, users is null and the list reports zero rows.
            return AdminUserFragment.this.users != null ? AdminUserFragment.this.users.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return AdminUserFragment.this.users != null ? AdminUserFragment.this.users.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserItemHolder holder = null;
            if (convertView == null) {
                // Rows use the platform select_dialog_item layout, whose single text view has the
                // id android.R.id.text1.
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.select_dialog_item, parent, false);
                holder = new UserItemHolder();
                // 获得控件对象
                holder.nameText = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (UserItemHolder) convertView.getTag();
            }
            // 设置值
            final Employee user = AdminUserFragment.this.users.get(position);
            // 显示
            String text = String.format("%s (%s)", user.realName, Employee.roleName(user.role));
            holder.nameText.setText(text);
            return convertView;
        }

        private final class UserItemHolder {
            private TextView nameText;
        }
    }
}
