package com.brinotro.diandian.ui.waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.api.OrderResult;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.CachedOrder;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.entity.ContactInfo;
import com.brinotro.diandian.entity.DiningTable;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.model.SetMeal;
import com.brinotro.diandian.model.SyncRecord;
import com.brinotro.diandian.task.SyncTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.diandian.widget.NinePatchTyper;
import com.brinotro.util.DeviceId;
import com.brinotro.util.PinyinUtils;
import com.brinotro.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The waiter's ordering screen. It gets "Dinningtable" and, when dishes are added to an open bill,
 * "billName" and "UnpaidBill". The cart is submitted as a new bill (/order/submit) or added to the
 * open one (/order/addItems); RESULT_OK carries "BillID" and the new items' ids in "Items".
 */
public class WaiterMenuActivity extends Activity implements View.OnClickListener,
		NinePatchTyper.KeyPressListener, OrderCart.ChangeListener, DishEditDialog.OnDishEditListener {

	private static final int REQUEST_CHOOSE_SETMEAL = 1;

	private static BitmapCache imageCache;

	private LocalCacheStore dataStore;
	private MenuCache menuCache;
	private DiningTable table;
	private CachedOrder unpaidBill;

	private List<Category> categories;
	private List<SetmealRow> setmeals = new ArrayList<SetmealRow>();
	/** Dish or SetmealRow (a set meal) rows of the dish list. */
	private List<Object> shown = new ArrayList<Object>();

	private TextView searchBox;
	private NinePatchTyper typer;
	private TextView countView;
	private TextView totalView;

	final OrderCart cart = new OrderCart();
	private String[] newItemIds;

	/** A set meal and the id of its record. */
	private static final class SetmealRow {
		final String recordId;
		final SetMeal setmeal;

		SetmealRow(String recordId, SetMeal setmeal) {
			this.recordId = recordId;
			this.setmeal = setmeal;
		}
	}

	private BaseAdapter menuAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return shown.size();
		}

		@Override
		public Object getItem(int position) {
			return shown.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(WaiterMenuActivity.this).inflate(R.layout.waiter_food_list_item, parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView price = (TextView) convertView.findViewById(R.id.price);
			Object row = shown.get(position);
			if (row instanceof Dish) {
				Dish menu = (Dish) row;
				Bitmap bitmap = menu.icon != null ? imageCache.loadFile(menu.icon)
						: imageCache.loadResource(getResources(), R.drawable.default_menu_small);
				icon.setImageBitmap(bitmap);
				// A sold-out dish (flag 1) is struck through in gray.
				boolean soldOut = menu.hasFlag(1);
				title.setText(soldOut ? menu.displayCaption() + "(缺货)" : menu.displayCaption());
				title.getPaint().setStrikeThruText(soldOut);
				price.getPaint().setStrikeThruText(soldOut);
				title.setTextColor(soldOut ? Color.GRAY : Color.BLACK);
				price.setText(String.format("%.1f/%s", menu.price, menu.unit));
			} else {
				SetMeal setmeal = ((SetmealRow) row).setmeal;
				icon.setImageBitmap(imageCache.loadResource(getResources(), R.drawable.default_menu_small));
				title.setText(setmeal.name);
				title.getPaint().setStrikeThruText(false);
				price.getPaint().setStrikeThruText(false);
				title.setTextColor(Color.BLACK);
				price.setText(String.format("%.1f/份", setmeal.price));
			}
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiter_menu);
		getActionBar().setHomeButtonEnabled(true);

		if (imageCache == null) {
			int width = getResources().getDimensionPixelSize(R.dimen.waiter_menu_icon_width);
			imageCache = new BitmapCache(width, (int) (width * 0.8));
		}

		dataStore = ((MyApp) getApplication()).dataStore;
		menuCache = MenuCache.getInstance(dataStore);

		Intent intent = getIntent();
		table = (DiningTable) intent.getSerializableExtra("Dinningtable");
		unpaidBill = (CachedOrder) intent.getSerializableExtra("UnpaidBill");
		String billName = intent.getStringExtra("billName");
		setTitle(unpaidBill != null && billName != null ? String.format("%s(%s)", table.name, billName) : table.name);

		// Categories, then one entry for the set meals (misc records of type 5) if there are any.
		categories = menuCache.getCategories();
		if (categories == null) {
			categories = new ArrayList<Category>();
		}
		List<String> captions = new ArrayList<String>();
		for (Category c : categories) {
			captions.add(c.caption);
		}
		for (SyncRecord r : dataStore.loadMiscByType(5)) {
			SetMeal setmeal = SetMeal.fromRecord(r);
			if (setmeal != null) {
				setmeals.add(new SetmealRow(r.recordId, setmeal));
			}
		}
		if (setmeals.size() > 0) {
			captions.add("套餐");
		}

		ListView categoryList = (ListView) findViewById(R.id.category_list);
		categoryList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, captions));
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showCategory(position);
			}
		});

		ListView menuList = (ListView) findViewById(R.id.menu_list_view);
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMenuClicked(shown.get(position));
			}
		});
		menuList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object row = shown.get(position);
				if (row instanceof Dish && !((Dish) row).hasFlag(1)) {
					addWithRemark((Dish) row);
					return true;
				}
				return false;
			}
		});

		searchBox = (TextView) findViewById(R.id.edtSearch);
		searchBox.setOnClickListener(this);
		typer = (NinePatchTyper) findViewById(R.id.typer);
		typer.setOnPressedListener(this);

		countView = (TextView) findViewById(R.id.txt_count);
		totalView = (TextView) findViewById(R.id.total);
		findViewById(R.id.btn_cart).setOnClickListener(this);
		findViewById(R.id.btn_clear).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		cart.listener = this;

		showCategory(0);
		onChanged();
	}

	/**
	 * Position past the categories is the set meal entry.
	 */
	final void showCategory(int position) {
		shown.clear();
		if (position < categories.size()) {
			List<Dish> menus = menuCache.getMenusByCategory(categories.get(position).id);
			if (menus != null) {
				shown.addAll(menus);
			}
		} else {
			shown.addAll(setmeals);
		}
		menuAdapter.notifyDataSetChanged();
	}

	final void onMenuClicked(Object row) {
		if (row instanceof SetmealRow) {
			Intent intent = new Intent(this, WaiterChooseSetmeal.class);
			intent.putExtra("param_id", ((SetmealRow) row).recordId);
			startActivityForResult(intent, REQUEST_CHOOSE_SETMEAL);
			return;
		}
		final Dish dish = (Dish) row;
		if (dish.hasFlag(1)) {
			ToastUtil.show(this, String.format("%s 缺货", dish.caption));
		} else if (dish.currentPrices) {
			// A current-price dish gets the price typed in, on a copy of the dish.
			askNumber("请输入价格", new NumberCallback() {
				public void onNumber(double price) {
					try {
						final Dish priced = dish.copy();
						priced.price = price;
						addDish(priced);
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			addDish(dish);
		}
	}

	/**
	 * An input-amount dish gets its amount typed in; any other dish adds one.
	 */
	final void addDish(final Dish dish) {
		if (dish.inputAmount) {
			askNumber(String.format("请输入数量(%s)", dish.unit), new NumberCallback() {
				public void onNumber(double amount) {
					cart.addDish(dish, amount);
				}
			});
		} else {
			cart.addDish(dish, 1);
		}
	}

	/**
	 * A long press adds the dish as its own line with a remark picked in RemarkDialog.
	 */
	final void addWithRemark(final Dish dish) {
		final OrderCart.DishOrderItem line = new OrderCart.DishOrderItem(dish, 1);
		new RemarkDialog(this).show(line, new RemarkDialog.RemarkCallback() {
			public void onRemarkChanged(String newRemark) {
				cart.addDishWithRemark(dish, newRemark, line);
			}
		});
	}

	private interface NumberCallback {
		void onNumber(double value);
	}

	private void askNumber(String title, final NumberCallback callback) {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		new AlertDialog.Builder(this).setTitle(title).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							double value = Double.parseDouble(input.getText().toString());
							if (value > 0) {
								callback.onNumber(value);
							}
						} catch (NumberFormatException e) {
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHOOSE_SETMEAL && resultCode == RESULT_FIRST_USER && data != null) {
			WaiterChooseSetmeal.SelectedSetmeal selection =
					(WaiterChooseSetmeal.SelectedSetmeal) data.getSerializableExtra("param_chose_setmeal");
			if (selection != null) {
				cart.addItem(new OrderCart.SetmealOrderItem(selection));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onChanged() {
		double sum = 0;
		for (OrderCart.OrderItem item : cart.items) {
			sum += item.getTotal();
		}
		countView.setText(String.valueOf(cart.total));
		totalView.setText(String.format("合计：￥%.1f", sum));
	}

	@Override
	public void onDishEdited() {
		onChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edtSearch:
			typer.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_cart:
			new DishEditDialog(this, cart, this).show();
			break;
		case R.id.btn_clear:
			cart.clear();
			break;
		case R.id.btn_submit:
			if (cart.items.size() == 0) {
				ToastUtil.show(this, "请先点菜");
				return;
			}
			// 外卖 asks for the contact of a new bill.
			if (unpaidBill == null && getOrderType() == 1) {
				askContact();
			} else {
				submit(null);
			}
			break;
		}
	}

	/**
	 * 1 for 外卖 (take-out), 2 for 打包 (pack), 0 for a table.
	 */
	private int getOrderType() {
		if ("外卖".equals(table.name)) {
			return 1;
		}
		if ("打包".equals(table.name)) {
			return 2;
		}
		return 0;
	}

	private void askContact() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText name = new EditText(this);
		name.setHint("联系人");
		final EditText phone = new EditText(this);
		phone.setHint("电话");
		phone.setInputType(InputType.TYPE_CLASS_PHONE);
		final EditText address = new EditText(this);
		address.setHint("地址");
		layout.addView(name);
		layout.addView(phone);
		layout.addView(address);
		new AlertDialog.Builder(this).setTitle("外卖联系人").setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						submit(new ContactInfo(name.getText().toString(), phone.getText().toString(),
								address.getText().toString()));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	final void submit(ContactInfo contact) {
		int type = getOrderType();
		List<CachedOrder.BillItem> items = cart.toReportItems(type);
		newItemIds = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			newItemIds[i] = items.get(i).id;
		}
		String waiter = dataStore.getDevicePref("RealName");
		SyncTask task = new SyncTask(this, new SubmitCallback(this));
		if (unpaidBill != null) {
			task.addItems(DeviceId.getSerialNo(), unpaidBill.id, waiter, items);
		} else {
			task.submitOrder(DeviceId.getSerialNo(), table.name, waiter, contact, 0, type, null, items);
		}
	}

	/**
	 * Type 1 is a new bill, type 2 dishes added to the open one. A null result is a network error,
	 * a non-zero code shows the server's message.
	 */
	private final class SubmitCallback extends TaskCallback {
		SubmitCallback(Context context) {
			super(context);
		}

		@Override
		public void handleResult(int taskType, Object value) {
			OrderResult result = (OrderResult) value;
			if (result == null) {
				ToastUtil.showError(WaiterMenuActivity.this, R.string.hint_network_error);
			} else if (result.code != 0) {
				ToastUtil.showError(WaiterMenuActivity.this, result.message);
			} else {
				Intent data = new Intent();
				data.putExtra("BillID", unpaidBill != null ? unpaidBill.id : result.orderId);
				data.putExtra("Items", newItemIds);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	public void onKeyPressed(char key) {
		setSearchText(searchBox.getText().toString() + key);
	}

	@Override
	public void onActionPressed(int actionId) {
		switch (actionId) {
		case R.id.clear:
			setSearchText("");
			break;
		case R.id.hide_typer:
			typer.setVisibility(View.GONE);
			break;
		case R.id.backspace:
			String s = searchBox.getText().toString();
			if (s.length() > 0) {
				setSearchText(s.substring(0, s.length() - 1));
			}
			break;
		}
	}

	/**
	 * Lists the dishes and set meals whose pinyin matches the typed keys.
	 */
	private void setSearchText(String s) {
		searchBox.setText(s);
		shown.clear();
		List<Dish> all = menuCache.getAllMenus();
		if (all != null) {
			for (Dish m : all) {
				if (m.matchesSearch(s)) {
					shown.add(m);
				}
			}
		}
		for (SetmealRow p : setmeals) {
			if (PinyinUtils.matches(s, p.setmeal.nameSegments)) {
				shown.add(p);
			}
		}
		menuAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
