/*
 * Presents a SetMeal as an OrderSource of kind 2. Its type is always 0, its option groups come
 * from nameSegments, and it has no image file. The remark slot returns the fixed unit 份.
 */
package com.brinotro.diandian.ui.waiter;

import com.brinotro.diandian.model.SetMeal;

import java.io.File;

final class SetmealSource  extends OrderSource {

	private SetMeal setmeal;

	public SetmealSource(SetMeal setmeal) {
		this.setmeal = setmeal;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public int getKind() {
		return 2;
	}

	@Override
	public Object getSource() {
		return setmeal;
	}

	@Override
	public String[][] getOptionGroups() {
		return setmeal.nameSegments;
	}

	@Override
	public String getName() {
		return setmeal.name;
	}

	@Override
	public File getImageFile() {
		return null;
	}

	@Override
	public double getPrice() {
		return setmeal.price;
	}

	@Override
	public String getRemark() {
		return "份";
	}
}
