/*
 * Edits the list of garnishes attached to one menu category, along with whether choosing one is
 * required. onCreate reads the category from the intent, loads the stored group by the category id
 * and shows its garnishes through ItemAdapter, which reads the shared garnishGroup field. Adding
 * through the options menu and editing through a long press both open showItemDialog, and a long
 * press can also delete. Each change sets the modified flag. Saving sends the group's JSON through
 * MiscTask, and SaveCallback toasts and finishes. The cancel button and the home button go through
 * confirmExit, which asks before dropping changes.
 */
package com.brinotro.diandian.ui.admin;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.model.Garnish;
import com.brinotro.diandian.model.GarnishGroup;
import com.brinotro.diandian.task.MiscTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.DialogUtils;
import com.brinotro.util.NumberUtils;
import com.brinotro.util.ToastUtil;

/**
 * Edits the garnish group of the category passed in the "Menucategory" extra. The group is saved
 * as record type 4 under its record id (held in the group's name), with the category id as referer.
 */
public class AdminGarnishActivity extends ListActivity implements View.OnClickListener, 
	AdapterView.OnItemLongClickListener {
	//指示菜式在哪个类别下
	private Category menuCategory;
	//该菜式的配菜设置
	private GarnishGroup garnishGroup; 
	//是否必选
	private Switch requiredSwitch;
    //配菜列表
    private ItemAdapter adapter = null;
    //配菜设置是否已修改
    private boolean modified = false;
	
    /**
     * Reads garnishGroup on every call, so changes to the list show once notifyDataSetChanged
     * runs. While the group is null it reports zero rows.
     */
    private final class ItemAdapter extends BaseAdapter {
    	private final class ViewHolder {
    		TextView nameView;
    		TextView priceView;
    	}
    	
        @Override
		public int getCount() {
        	return garnishGroup!=null?garnishGroup.garnishes.size():0;
		}

		@Override
		public Object getItem(int position) {
			return garnishGroup!=null?garnishGroup.garnishes.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView==null) {
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(android.R.layout.simple_list_item_2, parent,false);
				holder = new ViewHolder();
				holder.nameView = (TextView)convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
				// The tag holds the holder object itself, so assigning priceView after setTag
				// still reaches recycled views.
				holder.priceView = (TextView)convertView.findViewById(android.R.id.text2);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Garnish item = (Garnish)getItem(position);
			holder.nameView.setText(item.name);
			// The currency sign, the price to one decimal and the unit. For example, a price of 8
			// with unit u shows as the sign followed by "8.0/u".
			holder.priceView.setText(String.format("\uffe5%.1f/%s", item.price,item.unit));
			return convertView;
		}
		
    }

	/**
	 * 提交更改
	 */
	private void saveSettings() {
		// The required flag is read from the switch only at save time. The garnish list, by
		// contrast, has been changed in place all along.
		garnishGroup.required = requiredSwitch.isChecked();
		// The category id is the referer, and it is also the key onCreate uses to find this group
		// again.
		new MiscTask(this, new SaveCallback(this)).save(
				garnishGroup.recordId,
				garnishGroup.toJson(),
				4,
				menuCategory.id);
	}
	
    private final class SaveCallback extends TaskCallback {
		public SaveCallback(Context context) {
			super(context);
		}
		
		@Override
		protected void handleResult(int taskId, Object obj) {
			// A result that arrives while the activity is already finishing is ignored.
			if (isFinishing())
				return;
			ToastUtil.show(AdminGarnishActivity.this, "保存配菜成功");
			finish();
		}
	};

	/**
	 * A null item opens the dialog in add mode, and a non-null item is edited in place.
	 */
	private void showItemDialog(final Garnish item) {
		String title = item!=null?"修改配菜":"添加配菜";
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.admin_garnish_info, null);
        final EditText nameEdit = (EditText)layout.findViewById(R.id.edt_name);
        final EditText priceEdit = (EditText)layout.findViewById(R.id.edt_price);
        final Spinner spinner = (Spinner)layout.findViewById(R.id.spn_unit);
        String[] units = getResources().getStringArray(R.array.units_item);
        spinner.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,units));
        if (item!=null) {
        	nameEdit.setText(item.name);
        	priceEdit.setText(String.valueOf(item.price));
        	// Preselects the stored unit. If no entry matches, the spinner keeps its first entry.
        	for (int i=0; i<units.length; i++) {
        		String unit=units[i];
        		if (item.unit.equals(unit)) {
        			spinner.setSelection(i);
        			break;
        		}
        	}
        }
        new AlertDialog.Builder(this).setTitle(title)
        .setView(layout)
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogUtils.setShowing(dialog, true);
			}
		})
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                boolean cancel = false;
                View focusView = null;
				String name = nameEdit.getText().toString();
				String price = priceEdit.getText().toString();
				// Both fields are validated before deciding, so both errors can show. When both
				// fail, focus ends on the price.
				if (TextUtils.isEmpty(name)) {
					nameEdit.setError(getString(R.string.error_field_required));
					focusView = nameEdit;
					cancel = true;
				}
				// Rejects text that does not parse as a double. "abc" falls back to NaN and fails,
				// and so does the literal "NaN".
				if (TextUtils.isEmpty(price) || Double.isNaN(NumberUtils.parseDoubleOr(price, Double.NaN))) {
					priceEdit.setError(getString(R.string.error_field_required));
					focusView = priceEdit;
					cancel = true;
				}
				String unit = (String)spinner.getSelectedItem();
				if (cancel) {
					focusView.requestFocus();
					DialogUtils.setShowing(dialog, false);
				} else {
					if (item!=null){
						// position of the edited garnish, 0 if not found
						int index = 0;
						if (garnishGroup.garnishes!=null) {
							for (int i=0; i<garnishGroup.garnishes.size(); i++) {
								if (garnishGroup.garnishes.get(i).equals(item)) {
									index = i;
									break;
								}
							}
						}
						// The edited object is changed in place, so the set below writes the same
						// object back at its position.
						item.name=name;
						// The price text was checked above to parse as a double.
						item.price=Double.valueOf(price);
						item.unit=unit;
						garnishGroup.garnishes.set(index, item);
					} else {
						// New garnishes are appended at the end of the list.
						Garnish garnish = new Garnish(name, Double.valueOf(price), unit);
						garnishGroup.garnishes.add(garnish);
					}
					adapter.notifyDataSetChanged();
					modified = true;
					DialogUtils.setShowing(dialog, true);
				}
			}
		}).create().show();
	}
    
    /**
     * Same prompt as the receipt screen: the positive button discards and finishes, and the
     * negative button saves, which finishes once the save result arrives.
     */
    private void confirmExit() {
		if (modified) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage(R.string.title_dlg_ask_to_save)
					.setPositiveButton("不保存", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("保存", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveSettings();
						}
					}).create().show();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_save:
				saveSettings();
	            break;
			case R.id.btn_cancel:
				confirmExit();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_garnish);
		
		AppActivityManager.getInstance().pushActivity(this);
		
        getActionBar().setHomeButtonEnabled(true);
		
		// The category is required: its id is used both to load the group and as the referer when
		// saving.
		menuCategory = (Category) getIntent().getSerializableExtra("Menucategory");
		requiredSwitch = (Switch)findViewById(R.id.switch_required);
		requiredSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				modified = true;
			}
        });
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		getListView().setOnItemLongClickListener(this);
		if (adapter==null) {
			adapter = new ItemAdapter();
			setListAdapter(adapter);
		}
		//初始化设置
		garnishGroup = GarnishGroup.fromRecord(
				((MyApp)getApplication()).dataStore.getMiscByReferer(menuCategory.id));
		if (garnishGroup==null)
			garnishGroup = GarnishGroup.empty();
		else
			requiredSwitch.setChecked(garnishGroup.required);
		adapter.notifyDataSetChanged();
		// Loading the stored group may have set the flag through the switch listener.
		modified = false;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

		// Item id 1 is the id onOptionsItemSelected maps to adding a new garnish.
		SubMenu addSubMenu = menu.addSubMenu(Menu.NONE, 1, Menu.NONE, R.string.action_add);
        addSubMenu.setIcon(android.R.drawable.ic_menu_add);
        MenuItem menuAddItem = addSubMenu.getItem();
        menuAddItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }
    
    @Override
	protected void onDestroy() {
		AppActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Garnish garnish = (Garnish)parent.getItemAtPosition(position);
		new AlertDialog.Builder(this).setItems(new String[] { "编辑", "删除" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								showItemDialog(garnish);
								break;
							case 1:
								// Removes the entry by object, not by position.
								garnishGroup.garnishes.remove(garnish);
								adapter.notifyDataSetChanged();
								modified = true;
								break;
						}
					}
				}).create().show();
		return false;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Passing null puts the dialog in add mode.
			showItemDialog(null);
			break;
		case android.R.id.home:
			confirmExit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
