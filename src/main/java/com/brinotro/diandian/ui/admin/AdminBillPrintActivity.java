/*
 * Lets an administrator edit the receipt header and footer print settings. onCreate loads the
 * first stored misc record of type 3 into a ReceiptSettings, falling back to defaults, and copies
 * each section's text, font size, alignment and print switch into the widgets. Text edits and
 * switch toggles set the shared modified flag, while spinner changes are only detected by
 * comparing positions in confirmExit. Saving checks that each enabled section has text, builds new
 * sections from the widgets and hands the JSON to MiscTask as type 3. SaveCallback then toasts and
 * finishes, and the back key and the home button both go through confirmExit.
 */
package com.brinotro.diandian.ui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.brinotro.diandian.AppActivityManager;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.model.ReceiptSettings;
import com.brinotro.diandian.model.ReceiptSettings.ReceiptSection;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.settings.AlignType;
import com.brinotro.diandian.settings.RateType;
import com.brinotro.diandian.task.MiscTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.ToastUtil;

import java.util.List;

/**
 * Serves as the checked-change listener for both section switches, so a toggle both marks the form
 * modified and shows or hides that section's settings layout.
 */
public class AdminBillPrintActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	private Switch headerSwitch;
	private Spinner headerFontSpinner;
	private Spinner headerAlignSpinner;
	private EditText headerEdit;
	private Switch footerSwitch;
	private Spinner footerFontSpinner;
	private Spinner footerAlignSpinner;
	private EditText footerEdit;

	//the receipt print settings being edited
	private ReceiptSettings settings;
	//dataModified
	private boolean modified = false;
	//bind text box to datamodified sign
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) { } 
		@Override
		public void afterTextChanged(Editable s) {
			modified = true;
		}
	};	
	/*令检视区间的显示随开关变化
	 
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Any toggle counts as a change, including the one onCreate triggers through
		// updateSectionVisibility, which is why onCreate clears the flag afterwards.
		modified = true;
		updateSectionVisibility(buttonView, isChecked);
		
	}
	/**
	 * Besides setting visibility, this pushes the given state onto the switch. When that fires
	 * onCheckedChanged, the nested call finds the switch already matching and only sets visibility
	 * again, so the recursion stops after one level.
	 */
	private void updateSectionVisibility(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.switch_bill_header:
			// The guard keeps setChecked from running when the switch already has the state, which
			// ends the listener round trip.
			if (headerSwitch.isChecked()!=isChecked)
				headerSwitch.setChecked(isChecked);
			if (isChecked) {
				findViewById(R.id.layout_header_settings).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layout_header_settings).setVisibility(View.GONE);
			}
			break;
		case R.id.switch_bill_footer:
			if (footerSwitch.isChecked()!=isChecked)
				footerSwitch.setChecked(isChecked);
			if (isChecked) {
				findViewById(R.id.layout_footer_settings).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layout_footer_settings).setVisibility(View.GONE);
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_bill_print);
		
		// Registered here and removed in onDestroy, so the manager's stack only holds live
		// activities.
		AppActivityManager.getInstance().pushActivity(this);
		
		getActionBar().setHomeButtonEnabled(true);
		
		headerSwitch = (Switch)findViewById(R.id.switch_bill_header);
		headerEdit = (EditText)findViewById(R.id.edt_header_text);
		headerFontSpinner = (Spinner)findViewById(R.id.spn_header_font_size);
		headerAlignSpinner = (Spinner)findViewById(R.id.spn_header_align);
		footerSwitch = (Switch)findViewById(R.id.switch_bill_footer);
		footerEdit = (EditText)findViewById(R.id.edt_footer_text);
		footerFontSpinner = (Spinner)findViewById(R.id.spn_footer_font_size);
		footerAlignSpinner = (Spinner)findViewById(R.id.spn_footer_align);
		//读取打印设置资料
		List<SyncRecord> records =
				((MyApp)getApplication()).dataStore.loadMiscByType(3);
		if (records.size()>0) {
			SyncRecord record = records.get(0);
			settings = ReceiptSettings.fromRecord(records.get(0));
			// When the stored record cannot be parsed, the defaults take over its recordId, so
			// saving writes under the existing record's id.
			if (settings==null) {
				settings = ReceiptSettings.createDefault();
				settings.recordId=record.recordId;
			}
		}
		else
			settings = ReceiptSettings.createDefault();
		// Final fallback, so the section reads below always have a settings object.
		if (settings==null)
			settings = ReceiptSettings.createDefault();
		
		ReceiptSection section = settings.header;
		headerEdit.setText(section.text);
		// The watcher is attached after setText, so filling in the loaded text does not mark the
		// form as modified.
		headerEdit.addTextChangedListener(textWatcher);
		// Spinner positions stand for enum ordinals: the selection is set from ordinal() here and
		// read back with ofIndex in saveSettings. For that to work, names() must list the entries
		// in ordinal order.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,RateType.names());
		headerFontSpinner.setAdapter(adapter);
		headerFontSpinner.setSelection(section.fontSize.ordinal(),true);
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,AlignType.names());
		headerAlignSpinner.setAdapter(adapter);
		headerAlignSpinner.setSelection(section.textAlign.ordinal(),true);
		headerSwitch.setOnCheckedChangeListener(this);
		// Registering the listener first means a stored printed state that differs from the
		// layout's default fires onCheckedChanged.
		updateSectionVisibility(headerSwitch, section.printed);
		
		section = settings.footer;
		footerEdit.setText(section.text);
		footerEdit.addTextChangedListener(textWatcher);
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,RateType.names());
		footerFontSpinner.setAdapter(adapter);
		footerFontSpinner.setSelection(section.fontSize.ordinal(),true);
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,AlignType.names());
		footerAlignSpinner.setAdapter(adapter);
		footerAlignSpinner.setSelection(section.textAlign.ordinal(),true);
		footerSwitch.setOnCheckedChangeListener(this);
		updateSectionVisibility(footerSwitch, section.printed);

		// Clears the flag that the initial switch sync may have set, so a freshly opened screen
		// counts as unchanged.
		modified = false;

	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

		// Item id 1 is the id onOptionsItemSelected matches to trigger a save.
		SubMenu addSubMenu = menu.addSubMenu(Menu.NONE, 1, Menu.NONE, R.string.action_save);
        addSubMenu.setIcon(android.R.drawable.ic_menu_save);
        MenuItem menuAddItem = addSubMenu.getItem();
        menuAddItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

	/**
	 * Both sections are checked before deciding, so both errors show at once. If the header and
	 * footer are both enabled and empty, both fields get an error and focus goes to the footer,
	 * because it is checked last.
	 */
	private void saveSettings() {
		boolean cancel = false;
		View focusView = null;
		
		String headerText = headerEdit.getText().toString();
		String footerText = footerEdit.getText().toString();
		if (TextUtils.isEmpty(headerText)&&headerSwitch.isChecked()) {
			headerEdit.setError(getString(R.string.error_field_required));
			focusView = headerEdit;
			cancel = true;
		}
		if (TextUtils.isEmpty(footerText)&&footerSwitch.isChecked()) {
			footerEdit.setError(getString(R.string.error_field_required));
			focusView = footerEdit;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			// Fresh sections replace the loaded ones, so the spinner comparison in confirmExit now
			// runs against the saved values.
			ReceiptSection header = new ReceiptSection(headerSwitch.isChecked(),
					headerEdit.getText().toString(),
					RateType.ofIndex(headerFontSpinner.getSelectedItemPosition()),
					AlignType.ofIndex(headerAlignSpinner.getSelectedItemPosition()));
			ReceiptSection footer = new ReceiptSection(footerSwitch.isChecked(),
					footerEdit.getText().toString(),
					RateType.ofIndex(footerFontSpinner.getSelectedItemPosition()),
					AlignType.ofIndex(footerAlignSpinner.getSelectedItemPosition()));
			settings.header = header;
			settings.footer = footer;
			// Type 3 with no referer matches the load in onCreate. The screen only closes once
			// SaveCallback gets a result.
			new MiscTask(this, new SaveCallback(this)).save(settings.recordId, settings.toJson(),3, null);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			saveSettings();
			break;
		case android.R.id.home:
			confirmExit();
			break;
		}
		// Handled items still fall through to the superclass, and its return value is passed back.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		AppActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}
	
	private void confirmExit() {
		// The spinners set no flag, so their choices are compared with the loaded settings.
		if (modified
				|| headerFontSpinner.getSelectedItemPosition() != settings.header.fontSize.ordinal()
				|| headerAlignSpinner.getSelectedItemPosition() != settings.header.textAlign.ordinal()
				|| footerFontSpinner.getSelectedItemPosition() != settings.footer.fontSize.ordinal()
				|| footerAlignSpinner.getSelectedItemPosition() != settings.footer.textAlign.ordinal()) {
			// The positive button discards changes and finishes. The negative button saves, and if
			// validation fails there, the screen stays open with the field errors.
			new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage(R.string.title_dlg_ask_to_save)
			.setPositiveButton("不保存", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton("保存", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveSettings();
				}
			})
			.create().show();
		} else {
			finish();
		}
	}

	private final class SaveCallback extends TaskCallback {
		public SaveCallback(Context context) {
			super(context);
		}
		
		@Override
		protected void handleResult(int taskId, Object obj) {
			// The result can arrive after the activity has started closing, and then the toast and
			// finish are skipped.
			if (isFinishing())
				return;
			ToastUtil.show(AdminBillPrintActivity.this, "保存小票打印设置成功");
			finish();

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so unsaved changes always get the prompt instead of the default
		// finish.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
