/*
 * Shows a MenuSelectorView and, when a dish is picked, returns it under the extra "menu" and
 * finishes.
 */
package com.brinotro.diandian.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brinotro.diandian.entity.Dish;

public class MenuSelector extends Activity implements MenuSelectorView.OnSelectMenuListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MenuSelectorView menuSelectorView = new MenuSelectorView(this);
		setContentView(menuSelectorView);
		menuSelectorView.setOnSelectMenuListener(this);
	}

	@Override
	public final void onMenuSelected(Dish menu) {
		Intent intent = new Intent();
		intent.putExtra("menu", menu);
		// The result code is 1, not RESULT_OK, so callers must check for 1.
		setResult(1, intent);
		finish();
	}
}
