/*
 * Common view of an orderable item, implemented by DishSource with kind 1 and SetmealSource with
 * kind 2; getSource returns the wrapped model object.
 */
package com.brinotro.diandian.ui.waiter;

import java.io.File;

abstract class OrderSource {

	abstract public int getType();

	abstract public int getKind();

	abstract public Object getSource();

	abstract public String[][] getOptionGroups();

	abstract public String getName();

	abstract public File getImageFile();

	abstract public double getPrice();

	abstract public String getRemark();
}
