/*
 * Lists the restaurant's dining tables from the local DataManager store and lets an admin add,
 * edit or delete them through dialogs. A row tap, the edit item of a long press, or the add button
 * opens showTableDialog, whose QR image launches CaptureActivity; onActivityResult then writes the
 * scanned code into the shared qrCode and qrImage fields of the dialog that is open. Saving and
 * deleting run through a TableTask that reports to a TableCallback. The callback lets the dialog
 * close, may offer a level upgrade, and calls loadTables to refresh the adapter. The dialog,
 * qrCode and qrImage fields hold only the state of the most recently opened dialog.
 */
package com.brinotro.diandian.ui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.api.ErrorCodes;
import com.brinotro.diandian.data.DataManager;
import com.brinotro.diandian.entity.DiningTable;
import com.brinotro.diandian.task.TableTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.task.TaskResult;
import com.brinotro.diandian.ui.BuyOrRenewWebActivity;
import com.brinotro.diandian.zxing.CaptureActivity;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.QrCodeUtils;
import com.brinotro.util.ToastUtil;

import java.util.List;

/**
 * Table admin list. The tables are read from the local store, and every add, update or delete
 * reloads them.
 */
public class AdminTableFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Cached in onCreate and used as the context for the long-press dialogs, the QR notice and the
     * upgrade prompt.
     */
    Activity activity;

    /**
     * Replaced on every loadTables call. TableAdapter reads this field on each call, and list
     * positions index straight into it.
     */
    List<DiningTable> tables;
    private TableAdapter adapter;
    private DataManager dataManager;


    /**
     * Code attached to the table in the open dialog. It is reset to null when each dialog opens,
     * seeded from the edited table, overwritten by a scan, and sent with submit or update.
     */
    private String qrCode;
    /**
     * Form dialog for the current add or edit. TableCallback.handleResult passes it to
     * DialogUtils.setShowing with true when a task returns.
     */
    private AlertDialog dialog;
    /**
     * Image view of the current dialog, kept as a field so onActivityResult can draw a scanned
     * code into it after CaptureActivity returns.
     */
    private ImageView qrImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // The cast requires the application class to be MyApp. The store reference is taken once
        // and reused by every loadTables call.
        MyApp application = (MyApp) getActivity().getApplication();
        dataManager = application.dataStore;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_admin_table, container, false);

        // 添加按钮
        View addBtn = layout.findViewById(R.id.btn_add);
        addBtn.setOnClickListener(this);
        return layout;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemLongClickListener(this);
        // Loads here rather than in onCreateView because setListAdapter needs the fragment's list
        // view to exist.
        loadTables();
    }

    private void loadTables() {
        // Reads every table from the local store. The first call creates the adapter; later calls
        // only notify it, because the adapter reads the new list from this field.
        this.tables = dataManager.getAllTables();
        if (this.adapter == null) {
            this.adapter = new TableAdapter();
            setListAdapter(this.adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long itemId) {
        // The adapter shows tables in list order, so the clicked position indexes the same list.
        DiningTable table = this.tables.get(position);
        showTableDialog(table);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                // 添加
                showTableDialog(null);
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final DiningTable table = this.tables.get(position);
        // Menu item 0 opens the edit dialog and item 1 asks for confirmation before deleting.
        new AlertDialog.Builder(this.activity).setTitle(table.name).setItems(new String[]{"编辑", "删除"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showTableDialog(table);
                        break;
                    case 1:
                        DialogUtils.showMessageDialog("提示", "确定要删除该项吗？", activity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Deletes by table.id. The callback reloads the list when
                                        // the task reports back.
                                        TableTask tableTask = new TableTask(AdminTableFragment.this.activity, new TableCallback(AdminTableFragment.this.activity));
                                        tableTask.deleteInfo(table.id);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        }).show();
                        break;
                }
            }
        }).create().show();
        // Returning true consumes the long press.
        return true;
    }

    private void showTableDialog(final DiningTable table) {
        // A null table means the dialog adds a new table; otherwise it edits the given one.
        final String title = (table != null) ? "修改餐桌信息" : "添加餐桌信息";
        Context context = getView().getContext();
        LayoutInflater factory = LayoutInflater.from(context);
        // Inflated with no parent because the view is handed to a dialog rather than attached to
        // this layout.
        View dialogView = factory.inflate(R.layout.admin_table_info, null);
        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.edt_name);
        final EditText numEdit = (EditText) dialogView.findViewById(R.id.edt_numOfChair);
        this.qrImage = (ImageView) dialogView.findViewById(R.id.imgv_rq_code);

        this.qrImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                // Request code 1001 is the only case handled in onActivityResult.
                startActivityForResult(intent, 1001);
            }
        });


        // Cleared so an add dialog does not carry over a code scanned in an earlier dialog.
        this.qrCode = null;
        if (table != null) {
            nameEdit.setText(table.name);
            numEdit.setText(table.numOfChair.toString());
            this.qrCode = table.qrCode;
            if (this.qrCode != null) {
                try {
                    // Redraws the stored code as a bitmap. On WriterException the trace is printed
                    // and the image keeps its layout default.
                    Bitmap bitmap = QrCodeUtils.encodeQrCode(this.qrCode);
                    this.qrImage.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        }

        this.dialog = DialogUtils.showViewDialog(title, dialogView, context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // 检查结果, 保存提交数据或返回提示错误
                        String name = nameEdit.getText().toString();
                        String num = numEdit.getText().toString();
                        boolean cancel = false;
                        View focusView = null;
                        // Only the first empty field is flagged, with name checked before seat
                        // count. For example, if both are empty, only the name field shows an
                        // error.
                        if (TextUtils.isEmpty(name)) {
                            focusView = nameEdit;
                            nameEdit.setError(getString(R.string.error_field_required));
                            cancel = true;
                        } else if (TextUtils.isEmpty(num)) {
                            focusView = numEdit;
                            numEdit.setError(getString(R.string.error_field_required));
                            cancel = true;
                        }
                        if (cancel) {
                            focusView.requestFocus();
                            // False is passed on a failed check. True is passed once a task is
                            // sent or the dialog is cancelled, and again by TableCallback when the
                            // task returns.
                            DialogUtils.setShowing(AdminTableFragment.this.dialog, false);
                        } else {
                            TableCallback tableCallback = new TableCallback(getActivity());
                            TableTask tableTask = new TableTask(getActivity(), tableCallback);
                            // Sends the qrCode field rather than a local, so a code scanned after
                            // the dialog opened is included. The seat count is parsed from the
                            // text field.
                            if (table != null) {
                                // update table
                                tableTask.updateInfo(table.id, name, Integer.parseInt(num), qrCode);
                            } else {
                                // add table
                                tableTask.submitInfo(name, Integer.parseInt(num), qrCode);
                            }
                            DialogUtils.setShowing(AdminTableFragment.this.dialog, true);
                        }
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        // 当我们取消对话框的关闭
                        DialogUtils.setShowing(AdminTableFragment.this.dialog, true);
                        break;
                }
            }
        });
        this.dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
                if (data != null) {
                    // The scanned text comes from the "result" extra and goes through fixEncoding.
                    // A null after that is treated as an unreadable code.
                    this.qrCode = data.getStringExtra("result");
                    this.qrCode = QrCodeUtils.fixEncoding(qrCode);
                    if (this.qrCode != null) {
                        // 验证qrcode是否是官方正版
                        if (this.qrCode.contains("LD:")) {
                            try {
                                Bitmap bitmap = QrCodeUtils.encodeQrCode(this.qrCode);
                                this.qrImage.setImageBitmap(bitmap);
                            } catch (WriterException e) {
                                e.printStackTrace();
                                ToastUtil.showToast(getActivity(), "生成二维码失败");
                            }

                        } else {
                            String message = "请使用官方提供的二维码。点击<a href='%s'>了解详情</a>";
                            message = String.format(message, "https://api.restaurant-app.example/aboutQRCode");
                            // Html.fromHtml turns the anchor into a link span, and
                            // LinkMovementMethod makes that link clickable inside the TextView.
                            TextView textView = new TextView(activity);
                            textView.setText(Html.fromHtml(message));
                            textView.setMovementMethod(LinkMovementMethod.getInstance());
                            textView.setTextSize(20);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("提示");
                            builder.setView(textView);
                            builder.setNeutralButton("确定", null);
                            builder.create().show();
                        }


                    } else { // 无法解析
                        ToastUtil.showToast(getActivity(), "解析二维码失败");
                    }

                }
                break;
        }


    }

    /**
     * One callback type serves add, update and delete. Each construction passes an Activity, which
     * handleError relies on when it casts the context.
     */
    final class TableCallback extends TaskCallback {
        public TableCallback(Context context) {
            super(context);
        }


        @Override
        public void handleError(final int taskType, final Exception error) {
            // Runs only while the fragment's activity exists and is not finishing, and posts the
            // handling to the UI thread of the callback's activity.
            if (getActivity() != null && !getActivity().isFinishing()) {
                ((Activity) this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A duplicate table name gets its own message. Every other error goes to
                        // TaskCallback's default handling.
                        switch (ErrorCodes.fromException(error)) {
                            case TableNameExistException:
                                // 显示错误提示
                                DialogUtils.showMessage("提示", "该名称已存在", context).show();
                                break;
                            default:
                                TableCallback.super.handleError(taskType, error);
                                break;
                        }
                    }
                });
            }
        }

        @Override
        protected void handleResult(int taskType, Object result) {
            // Runs before anything else so the dialog can close whatever the task type or status.
            DialogUtils.setShowing(AdminTableFragment.this.dialog, true);

            // For task type 1, a TaskResult with status 202 opens an upgrade prompt that shows the
            // message from the result. Its positive button opens BuyOrRenewWebActivity in renew
            // mode.
            if (taskType == 1 && result instanceof TaskResult) {
                TaskResult taskResult = (TaskResult) result;
                if (202 == taskResult.statusCode) {
                    // 升级
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.update_level).setMessage(taskResult.message);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // update level
                                    Intent intent = new Intent(activity, BuyOrRenewWebActivity.class);
                                    intent.putExtra(BuyOrRenewWebActivity.EXTRA_TYPE, BuyOrRenewWebActivity.TYPE_RENEW);
                                    startActivity(intent);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };
                    builder.setPositiveButton(R.string.action_update_level, listener);
                    // The negative button uses the platform OK label and only closes the prompt.
                    builder.setNegativeButton(android.R.string.ok, listener);
                    builder.create().show();
                }
            }

            // Reloads from the local store only while the activity is alive, because loadTables
            // notifies the fragment's adapter.
            if (getActivity() != null && !getActivity().isFinishing()) {
                loadTables();
            }
        }


    }

    /**
     * Reads the outer tables field on every call, so notifyDataSetChanged is enough after
     * loadTables replaces the list.
     */
    private final class TableAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public TableAdapter() {
            this.inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return tables.size();
        }

        @Override
        public Object getItem(int position) {
            return tables.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, not the table id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TableItemHolder holder = null;
            // A new row is inflated only when no recycled view is offered. Its views are cached in
            // a holder stored as the tag so reused rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.admin_table_list_item, parent, false);
                holder = new TableItemHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                holder.detailText = (TextView) convertView.findViewById(R.id.txt_detail);
                holder.qrIcon = (ImageView) convertView.findViewById(R.id.image_view);
                convertView.setTag(holder);
            } else {
                holder = (TableItemHolder) convertView.getTag();
            }
            DiningTable table = tables.get(position);
            holder.nameText.setText(table.name);
            // The seat count is shown with a trailing 座; for example, 4 chairs display as "4座".
            holder.detailText.setText(String.format("%d座", table.numOfChair));
            // The QR icon appears only for tables that have a stored code.
            if(table.qrCode != null) {
                holder.qrIcon.setVisibility(View.VISIBLE);
            } else {
                holder.qrIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        private final class TableItemHolder {
            private TextView nameText;
            private TextView detailText;
            private ImageView qrIcon;
        }
    }


}
