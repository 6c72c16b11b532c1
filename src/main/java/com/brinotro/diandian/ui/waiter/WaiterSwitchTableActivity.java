package com.brinotro.diandian.ui.waiter;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.entity.DiningTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the restaurant's tables; the tapped one is returned as "Dinningtable" with RESULT_OK.
 */
public class WaiterSwitchTableActivity extends ListActivity {
	private List<DiningTable> tables;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("更换餐桌");
		tables = ((MyApp) getApplication()).dataStore.getAllTables();
		List<String> names = new ArrayList<String>();
		for (DiningTable t : tables) {
			names.add(t.name);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		data.putExtra("Dinningtable", tables.get(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
