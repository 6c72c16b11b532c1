/*
 * Holds a waiter's cart as an ordered list of lines: single dishes with garnish options, or set
 * meals that expand into their component dishes. Each cart-level mutator is synchronized on the
 * cart. It then either recomputes total as the sum of the lines' integer counts or resets it, and
 * notifies the single listener. A plain dish is merged into an equal existing line, meaning the
 * same dish id and an equal option list. Amount-input or current-price dishes always get a new
 * line. toReportItems has each line append its bill lines and passes every one through a transform
 * that prefixes a takeaway or packing remark.
 */
package com.brinotro.diandian.ui.waiter;

import android.util.Pair;

import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.OrderRecord;
import com.brinotro.diandian.model.Garnish;
import com.brinotro.diandian.model.SetMeal;
import com.brinotro.util.DeviceId;
import com.brinotro.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public final class
OrderCart {

	public static interface ChangeListener {
		void onChanged();
	}

	/**
	 * Optional; notifyListener skips a null listener, and the callback runs while the cart lock is
	 * held.
	 */
	ChangeListener listener;

	/**
	 * Number of portions in the cart, not money; see recalcTotal.
	 */
	int total = 0;

	ArrayList<OrderItem> items = new ArrayList<OrderItem>();

	public final static class DishOrderItem extends OrderItem {

		Dish dish;

		double quantity;

		String remark;

		ArrayList<Garnish> options = new ArrayList<Garnish>();

		/**
		 * count is in the dish's unit and may be fractional for amount-input dishes.
		 */
		public DishOrderItem(Dish item, double count) {
			this.dish = item;
			this.quantity = count;
		}

		/**
		 * Deep copy: the dish and each garnish are copied, so changing the copy's options or dish
		 * leaves the source item untouched.
		 */
		public DishOrderItem(DishOrderItem item) {
			try {
				this.dish = item.dish.copy();
				this.quantity = item.quantity;
				this.remark = item.remark;
				options.clear();
				for (Garnish g : item.options) {
					options.add(g.copy());
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

		public final void setRemark(String remark) {
			this.remark = remark;
		}

		/**
		 * Equality is Garnish.equals; a repeat raises the stored garnish's quantity by one. A new
		 * garnish is stored as passed, with its quantity reset to 1, so the caller's object is
		 * shared with the cart.
		 */
		public final synchronized void addOption(Garnish option) {

			if(option == null) {
				return;
			}

			int idx = options.indexOf(option);
			if(idx >= 0) {
				Garnish g = options.get(idx);
				g.quantity++;
			} else {
				option.quantity = 1;
				options.add(option);
			}
		}

		/**
		 * Takes one unit off an equal stored garnish and drops it when its quantity reaches zero;
		 * an absent garnish is ignored.
		 */
		public final synchronized void removeOption(Garnish item) {
			int idx = options.indexOf(item);
			if(idx >= 0) {
				Garnish g = options.get(idx);
				if(--g.quantity == 0) {
					options.remove(idx);
				}
			}
		}

		/**
		 * Copies the argument's quantity onto the equal stored garnish; a quantity of 0 removes
		 * it.
		 */
		public final synchronized void setOptionCount(Garnish item) {
			int idx = options.indexOf(item);
			if(idx >= 0) {
				int qty = item.quantity;
				Garnish option = options.get(idx);
				option.quantity = qty;
				if(qty == 0) {
					options.remove(idx);
				}
			}
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public double getCount() {
			return quantity;
		}

		@Override
		public void setCount(double count) {
			quantity = count;
		}

		/**
		 * An amount-input dish counts as one portion whatever its amount; other dishes truncate,
		 * so 2.5 counts as 2.
		 */
		@Override
		public int getIntCount() {
			return dish.inputAmount ? 1 : (int) quantity;
		}

		@Override
		public String getName() {
			return dish.displayCaption();
		}

		@Override
		public double getPrice() {
			return dish.price;
		}

		@Override
		public String getUnit() {
			return dish.unit;
		}

		/**
		 * Example: dish price 20 with one garnish priced 3 at quantity 2. At quantity 2 the line
		 * costs (6 + 20) * 2 = 52. For an amount-input dish at 1.5 it costs 6 + 20 * 1.5 = 36,
		 * since garnishes are charged once.
		 */
		@Override
		public double getTotal() {

			double optionSumPrice = 0;
			for(Garnish g : options) {
				double garnishAmount = g.price;
				optionSumPrice += g.quantity * garnishAmount;
			}

			if(dish.inputAmount) {
				return optionSumPrice + dish.price * quantity;
			} else {
				return (optionSumPrice + dish.price) * quantity;
			}
		}

		@Override
		public String getRemark() {
			return remark;
		}

		/**
		 * Quantity and remark are not compared, so lines differing only in remark are equal and
		 * addDish or addDishWithRemark merge them. A non-DishOrderItem falls back to Object
		 * identity, already handled above, so it yields false.
		 */
		@Override
		public boolean equals(Object obj) {
			if(null == obj) {
				return false;
			}

			if(this == obj) {
				return true;
			}

			if(obj instanceof DishOrderItem) {

				DishOrderItem other = (DishOrderItem) obj;
				if(dish.id.equals(other.dish.id)) {
					return options.equals(other.options);
				}
			} else {
				return super.equals(obj);
			}

			return false;
		}

		private static List<CachedOrder.Garnish> toReportOptions(List<Garnish> options) {

			ArrayList<CachedOrder.Garnish> list = new ArrayList<CachedOrder.Garnish>();
			for(Garnish go: options) {
				list.add(new CachedOrder.Garnish(go));
			}

			return list;
		}

		/**
		 * Emits exactly one bill line. Bit 1 is always set in flags, and bit 2 is added when dish
		 * flag 2 is set. menuState is 1 when dish flag 16 is set. The dish price fills both price
		 * positions, while set-meal components put their apportioned price first.
		 */
		@Override
		public boolean appendTo(List<CachedOrder.BillItem> result, ItemTransform it) {
			int flags = 0;
			if(dish.hasFlag(2)) {
				flags |= 3;
			} else {
				flags |= 1;
			}

			int menuState = 0;
			if(dish.hasFlag(16))
				menuState = 1;

			result.add(
					it.transform(
							new CachedOrder.BillItem(DeviceId.newId(),
									dish.caption, null,
									dish.price, dish.price, dish.unit,
									dish.inputAmount, dish.currentPrices,
									quantity,
									flags,
									menuState,
									remark,
									toReportOptions(options))));
			return true;
		}
	}

	/**
	 * A set meal counted in whole portions. ratio spreads the set price over its components in
	 * proportion to their own prices.
	 */
	public final static class SetmealOrderItem extends OrderItem {

		private int count;
		private double price;
		private String name;
		private List<Pair<Double, Dish>> components;
		private String remark;

		// computed
		private double ratio;

		/**
		 * Starts at one portion. Component amounts come from selection.getSetmealItem(i) in the same
		 * order as selection.menuItems.
		 */
		public SetmealOrderItem(WaiterChooseSetmeal.SelectedSetmeal selection) {

			count = 1;

			SetMeal setmeal = selection.setmeal;
			name = setmeal.name;
			price = setmeal.price;

			components = new ArrayList<Pair<Double, Dish>>();
			List<Dish> items = selection.menuItems;
			for(int i = 0; i < items.size(); i++) {
				Dish item = items.get(i);
				SetMeal.ItemOption option = selection.getSetmealItem(i);
				components.add(Pair.create(Double.valueOf(option.amount), item));
			}

			computeRatio();
		}

		/**
		 * Rebuilt from a saved order. The count is truncated to int, and each component is a
		 * default Dish carrying only a caption and a price.
		 */
		public SetmealOrderItem(OrderRecord.OrderDetail.SetMealItem smi) {

			count = (int) smi.count;
			name = smi.caption;
			price = smi.price;

			components = new ArrayList<Pair<Double, Dish>>();
			// A set meal sent without "Items" has none.
			if(smi.items != null) for(OrderRecord.OrderDetail.OrderItem oi: smi.items) {
				Dish item = Dish.createDefault();
				item.setCaption(oi.caption);
				item.price = oi.price;
				components.add(Pair.create(oi.count, item));
			}

			computeRatio();
		}

		/**
		 * Example: set price 30 with components 2 x 10 and 1 x 20 gives subtotal 40 and ratio
		 * 0.75, so the components bill at 7.5 and 15. With no components the ratio is not finite,
		 * but appendTo then emits nothing.
		 */
		private void computeRatio() {
			double subTotal = 0;
			for(Pair<Double, Dish> item: components) {
				subTotal += item.second.price * item.first;
			}

			ratio = price / subTotal;
		}

		@Override
		public int getType() {
			return 1;
		}

		@Override
		public double getCount() {
			return count;
		}

		/**
		 * Fractions are truncated toward zero, e.g. 2.7 becomes 2.
		 */
		@Override
		public void setCount(double count) {
			this.count = (int) count;
		}

		@Override
		public int getIntCount() {
			return count;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public double getPrice() {
			return price;
		}

		@Override
		public String getUnit() {
			return "份";
		}

		@Override
		public double getTotal() {
			return price * count;
		}

		@Override
		public void setRemark(String remark) {
			this.remark = remark;
		}

		@Override
		public String getRemark() {
			return remark;
		}

		/**
		 * Emits one bill line per component, each marked with bit 0x8000000 besides the 1/3 flag
		 * rule used for dishes. Each line's quantity is the component amount times portions; e.g.
		 * amount 2 at 3 portions gives 6. No garnishes are sent.
		 */
		@Override
		public boolean appendTo(
				List<CachedOrder.BillItem> result,
				ItemTransform it) {

			for(Pair<Double, Dish> pair: components) {
				Dish item = pair.second;

				// set meal marker bit
				int flags = 0x8000000;
				if(item.hasFlag(2)) {
					flags |= 3;
				} else {
					flags |= 1;
				}

				int menuState = 0;
				if(item.hasFlag(16))
					menuState = 1;

				// The remark names the set meal, or reads "remark(name)" when a remark was set, so
				// every component line shows which set it came from.
				String remark = name;
				if(this.remark != null)
					remark = String.format("%s(%s)", this.remark, name);

				result.add(
						it.transform(
								new CachedOrder.BillItem(DeviceId.newId(),
										item.caption, null,
										NumberUtils.round(item.price * ratio, 2),
										item.price, item.unit,
										item.inputAmount, item.currentPrices,
										pair.first * count,
										flags,
										menuState,
										remark,
										new ArrayList<CachedOrder.Garnish>())));
			}

			return true;
		}
	}

	/**
	 * total is reset directly here, since an empty list sums to zero.
	 */
	public final synchronized void clear() {
		items.clear();
		total = 0;

		notifyListener();
	}

	/**
	 * A count of zero or less removes the line. An out-of-range index is swallowed, and then
	 * nothing changes and no listener is notified.
	 */
	public final synchronized void updateQuantity(int index, double count) {

		try {
			if(count <= 0) {

				items.remove(index);
			} else {
				OrderItem item = items.get(index);
				item.setCount(count);
			}

			recalcTotal();

		} catch(IndexOutOfBoundsException e) {

		}
	}

	/**
	 * Always appends without merging and returns the item's own count.
	 */
	public final synchronized double addItem(OrderItem item) {

		items.add(item);

		recalcTotal();

		return item.getCount();
	}

	/**
	 * Returns the quantity of the line that received qty; e.g. an existing line of 2 plus 1
	 * returns 3.
	 */
	public final synchronized double addDish(Dish dish, double qty) {

		OrderItem item = new DishOrderItem(dish, qty);
		if(dish.inputAmount || dish.currentPrices) {
			items.add(item);
		} else {
			// merge into an equal existing item
			int idx = items.indexOf(item);
			if(idx >= 0) {
				item = items.get(idx);
				item.setCount(item.getCount() + qty);
			} else {
				items.add(item);
			}
		}

		recalcTotal();

		return item.getCount();
	}

	/**
	 * A given pre item is reused: its dish is replaced, its quantity reset to 1, and its options
	 * kept. A null remark leaves any earlier remark on it. When merged, the existing line gains 1,
	 * but the returned value is still the new item's quantity, 1. When not merged, pre itself is
	 * stored in the cart.
	 */
	public final synchronized  double addDishWithRemark(
			Dish dish,
			String remark, DishOrderItem pre) {

		DishOrderItem item = null;
		if(pre != null) {
			item = pre;
			item.dish = dish;
			item.quantity = 1;
		} else {
			item = new DishOrderItem(dish, 1d);
		}

		if(null != remark) {
			item.setRemark(remark);
		}

		if(dish.inputAmount || dish.currentPrices) {
			items.add(item);
		} else {
			// merge into an equal existing item
			int idx = items.indexOf(item);
			if(idx >= 0) {
				OrderItem existing = items.get(idx);
				existing.setCount(existing.getCount() + 1);
			} else {
				items.add(item);
			}
		}

		recalcTotal();

		return item.quantity;
	}

	/**
	 * Type 1 prefixes 外卖 and type 2 prefixes 打包; other types leave remarks unchanged. E.g. type 1
	 * with remark 少辣 yields "外卖，少辣", and with no remark just 外卖. Bill items are changed in place
	 * before being returned.
	 */
	public final synchronized List<CachedOrder.BillItem> toReportItems(
			final int type) {
		ArrayList<CachedOrder.BillItem> report = new ArrayList<>();

		for(OrderItem item:this.items) {
			item.appendTo(report, new OrderItem.ItemTransform(){
				@Override
				public CachedOrder.BillItem transform(CachedOrder.BillItem billItem) {
					String remark = billItem.remark;
					if(1 == type) {
						if(remark != null) {
							remark = String.format("外卖，%s", remark);
						} else {
							remark = "外卖";
						}
					} else if(2 == type) {
						if(remark != null) {
							remark = String.format("打包，%s", remark);
						} else {
							remark = "打包";
						}
					}

					billItem.remark = remark;
					return billItem;
				}
			});
		}

		return report;
	}

	// == listener
	private void notifyListener() {
		if(null != listener) {
			listener.onChanged();
		}
	}

	/**
	 * Example: a dish line of quantity 2, a set meal of 1 portion and an amount-input dish give a
	 * total of 4.
	 */
	private synchronized void recalcTotal() {
		int sum = 0;
		for(OrderItem obj : items) {
			sum += obj.getIntCount();
		}
		total = sum;

		notifyListener();
	}

	/**
	 * Base of every cart line. getType is 0 for dishes and 1 for set meals, and appendTo adds the
	 * line's bill entries through the caller's transform.
	 */
	public static abstract class OrderItem {

		public abstract int getType();

		public abstract double getCount();

		public abstract void setCount(double count);

		public abstract int getIntCount();

		public abstract String getName();

		public abstract double getPrice();

		public abstract void setRemark(String remark);

		public abstract String getUnit();

		public abstract double getTotal();

		public abstract String getRemark();

		public interface ItemTransform {

			CachedOrder.BillItem transform(CachedOrder.BillItem billItem);
		}

		public abstract boolean appendTo(
				List<CachedOrder.BillItem> report,
				ItemTransform transform);
	}
}
