package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.NamedItem;
import com.brinotro.util.NumberUtils;
import com.brinotro.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the cashier's payment channels (pref "casher_pay_channel") and an amount up to
 * "accounts", the amount due. RESULT_OK carries "amount" and "channelName".
 */
public class WaiterOtherPayChannelActivity extends Activity implements View.OnClickListener {
	private ListView channelList;
	private EditText amountEdit;
	private double amountDue;
	private List<String> channels = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiter_other_pay_channel);
		setTitle("其他支付方式");
		amountDue = getIntent().getDoubleExtra("accounts", 0);

		String json = ((MyApp) getApplication()).dataStore.getDevicePref("casher_pay_channel");
		if (json != null) {
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					NamedItem item = NamedItem.fromJson(array.getJSONObject(i));
					if (item != null) {
						channels.add(item.name);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		channelList = (ListView) findViewById(R.id.list_view);
		channelList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, channels));
		amountEdit = (EditText) findViewById(R.id.edt_amount);
		amountEdit.setText(NumberUtils.format(amountDue, "%.1f", true, null));
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int position = channelList.getCheckedItemPosition();
		if (position == ListView.INVALID_POSITION) {
			ToastUtil.show(this, "请选择支付方式");
			return;
		}
		String text = amountEdit.getText().toString();
		if (TextUtils.isEmpty(text)) {
			amountEdit.setError("请填写支付金额");
			return;
		}
		double amount = NumberUtils.parseDoubleOr(text, -1);
		if (amount <= 0) {
			amountEdit.setError("支付金额必须大于0");
			return;
		}
		if (amount > amountDue) {
			amountEdit.setError("支付金额不能大于应收金额");
			return;
		}
		Intent data = new Intent();
		data.putExtra("amount", amount);
		data.putExtra("channelName", channels.get(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
