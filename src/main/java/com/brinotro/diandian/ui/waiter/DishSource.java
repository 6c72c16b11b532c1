/*
 * Presents a Dish as an OrderSource of kind 1, where SetmealSource uses kind 2. Its type is the
 * dish state, its option groups come from the pinyin field, and its remark slot returns the dish
 * unit.
 */
package com.brinotro.diandian.ui.waiter;

import com.brinotro.diandian.entity.Dish;

import java.io.File;

final class DishSource extends OrderSource {

	private Dish dish;

	public DishSource(Dish dish) {
		this.dish = dish;
	}

	@Override
	public int getType() {
		return dish.state;
	}

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public Object getSource() {
		return dish;
	}

	@Override
	public String[][] getOptionGroups() {
		return dish.pinyin;
	}

	@Override
	public String getName() {
		return dish.displayCaption();
	}

	@Override
	public File getImageFile() {
		return dish.icon;
	}

	@Override
	public double getPrice() {
		return dish.price;
	}

	@Override
	public String getRemark() {
		return dish.unit;
	}
}
