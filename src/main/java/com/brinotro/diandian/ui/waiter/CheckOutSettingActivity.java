/*
 * Lets the user edit the automatic moling checkout options: an on/off switch plus a unit spinner
 * and a mode spinner. onCreate builds an AutoMolingConfig from the device preference stored under
 * "checkout_setting" and fills the widgets from it. The switch listener shows or hides the option
 * panel. The confirm click copies the widget state back into that same config object, saves it as
 * JSON under the same key, and closes the screen with result code 1.
 */
package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.LocalCacheStore;

/**
 * 结账选项设置
 */
public class CheckOutSettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LinearLayout molingSetting;
    private Switch molingSwitch;
    private Spinner unitSpinner;
    private Spinner modeSpinner;

    /**
     * Reads go through getDevicePref and the save goes through savePref, both using the
     * "checkout_setting" key.
     */
    private LocalCacheStore settingStore;
    private AutoMolingConfig setting;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.switch_moling:
                // INVISIBLE rather than GONE keeps the panel's space, so the content below does
                // not move when the switch is toggled.
                molingSetting.setVisibility(isChecked?View.VISIBLE:View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_confirm:
                setting.autoMoling=molingSwitch.isChecked();
                // Both spinners store their selected position as a plain index, so reordering the
                // moling_units or moling_modes arrays changes what a saved value means.
                setting.molingUnit=unitSpinner.getSelectedItemPosition();
                setting.molingMode=modeSpinner.getSelectedItemPosition();
                settingStore.savePref("checkout_setting",setting.toJson());
                // Result code 1 equals RESULT_FIRST_USER, not RESULT_OK, so a caller has to test
                // for 1 to learn that the settings were saved.
                setResult(1);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiter_checkout_setting);

        settingStore = ((MyApp) getApplication()).dataStore;
        setting=new AutoMolingConfig(settingStore.getDevicePref("checkout_setting"));

        molingSetting=(LinearLayout)findViewById(R.id.moling_setting);

        // Visibility is set here explicitly because setChecked only fires the listener when the
        // state changes. When autoMoling is false the switch is already unchecked, so the listener
        // would never run.
        molingSetting.setVisibility(setting.autoMoling?View.VISIBLE:View.INVISIBLE);

        molingSwitch =(Switch)findViewById(R.id.switch_moling);
        molingSwitch.setOnCheckedChangeListener(this);
        molingSwitch.setChecked(setting.autoMoling);


        unitSpinner = (Spinner) findViewById(R.id.spn_moling_unit);
        // Create an ArrayAdapter using the string array and a default spinner layout
        String[] units=getResources().getStringArray(R.array.moling_units);
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,units);
        unitSpinner.setAdapter(unitAdapter);
        unitSpinner.setSelection(setting.molingUnit);

        modeSpinner = (Spinner) findViewById(R.id.spn_moling_mode);
        // Create an ArrayAdapter using the string array and a default spinner layout
        String[] modes=getResources().getStringArray(R.array.moling_modes);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,modes);
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setSelection(setting.molingMode);


        findViewById(R.id.btn_confirm).setOnClickListener(this);


    }


}
