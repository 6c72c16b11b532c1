/*
 * Shows the kitchen's pending orders as a list, grouped by the merge mode read from settings each
 * time refreshGroups runs. refreshGroups turns the host activity's orders into ItemGroup rows kept
 * in the groups field. The anonymous adapter draws each group either as a single dish row or as a
 * multi-row holding a collapsible list of its dishes. The complete and cancel buttons send a state
 * change for every order in their group through the activity, one call per bill; completing then
 * animates the row away and asks the activity to reload. onCreate must run before refreshGroups,
 * because it sets the activity reference and the two alternating row colours.
 */
package com.brinotro.diandian.ui.kitchen;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.util.DialogUtils;
import com.brinotro.util.NumberUtils;
import com.brinotro.util.TaskCallback;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.CachedOrder.BillItem;
import com.brinotro.diandian.entity.CachedOrder.Garnish;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.setting.SettingsStore;
import com.brinotro.diandian.settings.MergeType;
import com.brinotro.diandian.ui.kitchen.KitchenActivity.KitchenOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TodoListFragment extends Fragment {
	
	/**
	 * Starts as MERGE_FOOD and is overwritten on every refreshGroups call. getView reads it for
	 * the caption text, the initial arrow and whether the dish list starts hidden.
	 */
	private MergeType displayMode = MergeType.MERGE_FOOD;
	
	/**
	 * Set in onCreate. refreshGroups does nothing while this is null.
	 */
	KitchenActivity activity;
	
	private ListView listView;
	
	/**
	 * Rows are tagged under first_tag_key with 1 for the single-dish layout and 2 for the
	 * multi-dish layout, so a recycled view is reused only when its layout matches the row being
	 * drawn.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		// Reuses convertView only if it carries tag 1, and otherwise inflates a new row. Its
		// buttons act on a fresh one-order group, so inside a multi-row each child's buttons
		// affect only that one order.
		private View bindSingleItemView(KitchenOrder order, View convertView, ViewGroup parent) {
			View item_view = null;
			
			final BillItem item = order.item;
			
			if (convertView != null) {
				Integer tag = (Integer) convertView.getTag(R.id.first_tag_key);
				if (tag != null && tag == 1)
					item_view = convertView;
			}
			
			if (item_view == null) {
				item_view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.kitchen_todolist_item, parent, false);
				item_view.setTag(R.id.first_tag_key, 1);
			}
			
			if (item_view == null) {
				Log.d("getSingleView", "null");
			}
			
			ItemGroup element = new ItemGroup(order);
			
			Button btnComplete = (Button) item_view.findViewById(R.id.button1);
			btnComplete.setOnClickListener(new CompleteClickListener(element));

			Button btnCancel = (Button) item_view.findViewById(R.id.button2);
			btnCancel.setOnClickListener(new CancelClickListener(element));

			TextView caption = (TextView) item_view.findViewById(R.id.caption);
			// Integer.MIN_VALUE is the same flag the group builders treat as urgent.
			caption.setTextColor(item.hasFlag(Integer.MIN_VALUE) ? Color.RED
					: Color.BLACK);

			TextView tv = (TextView) item_view.findViewById(R.id.amount);

			caption.setText(item.getDisplayName());
			// The amount is first formatted to two decimals, so 1.5 becomes "1.50", before
			// NumberUtils.stripTrailingZeros runs and the unit is appended.
			tv.setText(NumberUtils.stripTrailingZeros(String.format("%.2f", item.amount))
					+ item.unit);

			TextView remark = (TextView) item_view.findViewById(R.id.remark);
			if (item.remark != null) {
				remark.setText("备注: " + item.remark);
				remark.setVisibility(View.VISIBLE);
			} else {
				remark.setVisibility(View.GONE);
			}

			LinearLayout garnishes_view = (LinearLayout) item_view
					.findViewById(R.id.garnishes);
			// A recycled row still holds the previous order's garnish views, so they are cleared
			// before new ones are added.
			garnishes_view.removeAllViews();
			if (item.hasGarnishes()) {
				for (Garnish g : item.garnishes) {
					TextView t = (TextView) LayoutInflater.from(
							getActivity()).inflate(
							R.layout.kitchen_garnish_item, garnishes_view,
							false);

					String text = String.format("%s x %s", g.name,
							NumberUtils.stripTrailingZeros(String.format("%.2f", g.amount)));

					t.setText(text);

					garnishes_view.addView(t);
				}
				garnishes_view.setVisibility(View.VISIBLE);
			} else {
				garnishes_view.setVisibility(View.GONE);
			}
			
			return item_view;
		}
		
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ItemGroup element = groups.get(position);
			
			// Groups with more than one order use the multi layout; a one-order group is drawn
			// exactly like a single dish.
			if (element.items.size() > 1) {
				View view = null;
				
				if (convertView != null) {
					Integer tag = (Integer) convertView.getTag(R.id.first_tag_key);
					if (tag != null && tag == 2) {
						view = convertView;
						
						LinearLayout linear = (LinearLayout) convertView
								.findViewById(R.id.items_linear);
						// The recycled multi-row still holds the previous group's dish views, so
						// they are removed before the rebuild below.
						linear.removeAllViews();
					}
				}
				
				if (view == null) {
					view = LayoutInflater.from(parent.getContext()).
							inflate(R.layout.kitchen_todolist_multi_item, parent, false);
					view.setTag(R.id.first_tag_key, 2);
				}
				
				// toggles the expanded state of the grouped items
				view.setOnClickListener(new View.OnClickListener() {
					// jt_01 means the dish list is hidden and jt_02 means it is shown, and each
					// click flips between them. Food groups start hidden (jt_01), matching the
					// visibility set below. Table groups start shown (jt_02), so the first click
					// collapses them.
					private int arrowRes = displayMode == MergeType.MERGE_FOOD 
							? R.drawable.jt_01 : R.drawable.jt_02;

					@Override
					public void onClick(View view) {
						arrowRes = (arrowRes == R.drawable.jt_01) ? R.drawable.jt_02
								: R.drawable.jt_01;
						ImageView icon = (ImageView) view
								.findViewById(R.id.icon);
						icon.setImageResource(arrowRes);
						int visibility = arrowRes == R.drawable.jt_01 ? View.GONE
								: View.VISIBLE;
						view.findViewById(R.id.items_linear).setVisibility(
								visibility);
					}
				});

				Button btnComplete = (Button) view.findViewById(R.id.button1);
				btnComplete.setOnClickListener(new CompleteClickListener(element));

				Button btnCancel = (Button) view.findViewById(R.id.button2);
				btnCancel.setOnClickListener(new CancelClickListener(element));
				
				TextView caption = (TextView) view.findViewById(R.id.caption);
				TextView amount = (TextView) view.findViewById(R.id.amount);

				switch (displayMode) {
				case MERGE_TABLE:
					// The caption comes from the first order only. That works because every order
					// in a table group shares the table name, and every order in a food group
					// shares the dish name and remark.
					caption.setText(element.items.get(0).bill.tableName);
					break;
				case MERGE_FOOD:
				default:
					caption.setText(element.items.get(0).item.getDisplayName());
					break;
				}
				// The total is the sum of all amounts in the group, but the unit comes from the
				// first order alone. For example, orders of 1 and 0.5 show the total as 1.5 in the
				// first order's unit.
				amount.setText(NumberUtils.stripTrailingZeros(String.format("%.2f", element.total))
						+ element.items.get(0).item.unit);
				
				LinearLayout items_linear = (LinearLayout) view
						.findViewById(R.id.items_linear);

				for (KitchenOrder item : element.items) {
					// A null convertView forces a new child view for each order, since these
					// children are not recycled through the list.
					View item_view = bindSingleItemView(item, null, parent);
					items_linear.addView(item_view);
				}

				// Table groups always show their dishes. Food groups start collapsed, as the arrow
				// toggle above assumes, even on a row recycled while expanded.
				if (displayMode == MergeType.MERGE_TABLE) {
					items_linear.setVisibility(View.VISIBLE);
				} else if (displayMode == MergeType.MERGE_FOOD) {
					items_linear.setVisibility(View.GONE);
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.jt_01);
				}
				
				view.setBackgroundColor(element.color);
				
				return view;
			} else {
				final View view = bindSingleItemView(element.items.get(0), convertView, parent);
				
				view.setBackgroundColor(element.color);
				
				return view;
			}
			
		}
	};
	
	/**
	 * Holds two background colours loaded in onCreate. The builders index it with a counter that
	 * flips by (n + 1) % 2.
	 */
	private int[] itemColors;
	
	/**
	 * Builds one group per order with no merging. Urgent orders take a fixed highlight and do
	 * not advance the alternating colour, so normal rows still alternate 0, 1, 0, 1.
	 */
	private List<ItemGroup> buildSequentialGroups(List<KitchenOrder> orders) {
		int bg_color = 0;
		
		List<ItemGroup> groups = new ArrayList<ItemGroup>();
		List<ItemGroup> urgent_items = new ArrayList<ItemGroup>();
		for (final KitchenOrder order : orders) {
			ItemGroup element = new ItemGroup(order);
			
			// Urgent rows get the fixed highlight and skip the counter, so the ordinary rows on
			// either side still alternate.
			if (order.item.hasFlag(Integer.MIN_VALUE)) {
				element.color = getResources().getColor(R.color.lightgoldenrodyellow);
				urgent_items.add(element);
			} else {
				element.color = itemColors[bg_color];
				groups.add(element);
				bg_color = (bg_color + 1) % 2;
			}
		}
		// urgent items are shown first
		groups.addAll(0, urgent_items);
		return groups;
	}
	
	/**
	 * Merges orders with the same name and remark into one group. Orders with garnishes or an
	 * entered amount always stay on their own. Urgent orders are kept apart and moved to the
	 * top.
	 */
	private List<ItemGroup> buildMergedFoodGroups(List<KitchenOrder> orders) {
		int bg_color = 0;
		
		List<ItemGroup> groups = new ArrayList<ItemGroup>();
		List<ItemGroup> urgent_items = new ArrayList<ItemGroup>();
		Map<String, ItemGroup> item_map = new HashMap<String, ItemGroup>();
		
		for (final KitchenOrder order : orders) {
			ItemGroup element = null;
			if (order.item.hasFlag(Integer.MIN_VALUE)) {
				element = new ItemGroup(order);
				element.color = getResources().getColor(R.color.lightgoldenrodyellow);
				urgent_items.add(element);
			} else if (order.item.hasGarnishes() || order.item.inputAmount) {
				element = new ItemGroup(order);
				element.color = itemColors[bg_color];
				groups.add(element);
				bg_color = (bg_color + 1) % 2;
			} else {
				// The key is the name followed by the remark, and a null remark adds nothing. Two
				// orders with the same name but different remarks therefore land in different
				// groups.
				String map_key = order.item.name;
				if (order.item.remark != null) {
					map_key += order.item.remark;
				}
				
				element = item_map.get(map_key);

				if (element == null) {
					element = new ItemGroup(order);
					element.color = itemColors[bg_color];
					// The colour advances only when a new group is created, so every order merged
					// later shares the colour of its group's first order.
					bg_color = (bg_color + 1) % 2;
					item_map.put(map_key, element);
					groups.add(element);
				} else {
					element.addItem(order);
				}
			}
		}
		// urgent items are shown first
		groups.addAll(0, urgent_items);
		
		return groups;
	}
	
	/**
	 * refreshGroups replaces this list wholesale rather than changing it in place. The adapter
	 * reads whichever list is current.
	 */
	private List<ItemGroup> groups = new ArrayList<ItemGroup>();
	
	/**
	 * A new SettingsStore is read on every call, so a change of merge mode takes effect at the
	 * next refresh.
	 */
	final void refreshGroups() {
		if (activity != null) {
			List<KitchenOrder> orders = activity.orders;
			
			SettingsStore display_settings = new SettingsStore(getActivity());
			displayMode = display_settings.getKitchenMergeMode();
			
			switch (displayMode) {
			// Groups by table name in order of first appearance. Urgent orders are not split out
			// in this mode.
			case MERGE_TABLE: {
				groups = new ArrayList<ItemGroup>();
				
				Map<String, ItemGroup> map = new HashMap<String, ItemGroup>();
				
				int color = 0;
				for (final KitchenOrder order : orders) {
					// Each table name maps to one group, kept in order of first appearance. Urgent
					// orders get no separate colour here.
					ItemGroup element = map.get(order.bill.tableName);

					if (element == null) {
						element = new ItemGroup(order);
						element.color = itemColors[color];
						color = (color + 1) % 2;
						map.put(order.bill.tableName, element);
						groups.add(element);
					} else {
						element.addItem(order);
					}
				}
				break;
			}
			case MERGE_FOOD:
				groups = buildMergedFoodGroups(orders);
				break;
			default:
				// Any mode other than MERGE_TABLE or MERGE_FOOD lists the orders one per row.
				groups = buildSequentialGroups(orders);
				break;
			}
		}
	}
	
	/**
	 * Holds one or more orders that are shown as a single row. total is the running sum of their
	 * amounts, and color is the row background set by whichever builder made the group.
	 */
	final class ItemGroup {
		final ArrayList<KitchenOrder> items = new ArrayList<KitchenOrder>();
		double total;
		int color;
		
		public ItemGroup(KitchenOrder item) {
			this.total = item.item.amount;
			items.add(item);
		}
		
		public void addItem(KitchenOrder item) {
			this.total += item.item.amount;
			items.add(item);
		}
	}

	/**
	 * Sends the new state of every order in the group, one call per bill with that bill's items.
	 * Only the last call gets the callback; the calls run one after another.
	 */
	private void updateOrderStates(ItemGroup group, int state, TaskCallback<Boolean> callback) {
		// pairs of item id and new state, per bill id
		Map<String, List> states = new LinkedHashMap<String, List>();
		// The LinkedHashMap keeps bills in order of first appearance. For orders from bills A, B,
		// A, this builds A with two pairs and B with one, then makes two calls: A without the
		// callback, then B with it.
		for (KitchenOrder order : group.items) {
			List list = states.get(order.bill.id);
			if (list == null) {
				list = new ArrayList();
				states.put(order.bill.id, list);
			}
			list.add(new Pair(order.item.id, state));
		}
		int left = states.size();
		for (Map.Entry<String, List> entry : states.entrySet()) {
			// left reaches 0 only on the last entry. For an empty group no call is made at all, so
			// the callback never runs.
			activity.updateOrderStates(entry.getKey(), entry.getValue(), --left == 0 ? callback : null);
		}
	}

	/**
	 * Asks for confirmation first, and only the positive button acts.
	 */
	final class CancelClickListener implements View.OnClickListener {
		private final ItemGroup group;
		
		public CancelClickListener(final ItemGroup group) {
			this.group = group;
		}
		
		@Override
		public void onClick(View view) {
			DialogUtils
			.showMessageDialog(
					"提示",
					"确定要取消该菜品吗",
					activity,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The menu is looked up by the first order's name. It sets
								// bit 1 of that menu entry's state.
								if (group.items.size() > 0) {
									String name = group.items.get(0).item.name;
									Dish menu = MenuCache.instance.getMenuByName(name);
									if (menu != null) {
										activity.updateMenuState(menu.id, menu.state | 1);
									}
								}
								TaskCallback<Boolean> callback = new TaskCallback<Boolean>() {

									@Override
									public void deliver(Object[] results) {
										// The first result is read as the success flag. The toasts
										// and push messages below run only when it is true.
										Boolean[] arr = (Boolean[]) results;
										if (arr[0]) {
											// Each order in the group gets its own toast and its
											// own pushed message, built from the same formatted
											// text.
											for (final KitchenOrder item : group.items) {
												String text = getResources()
														.getString(R.string.kitchen_dlg_cancel_msg_format,
														item.bill.tableName,
														item.item.name,
														item.item.amount.toString(),
														item.item.unit);
												
												TextView toast_view = (TextView)
														getActivity().getLayoutInflater().inflate(
																R.layout.kitchen_toast_layout, listView, false);
												
												toast_view.setText(text);
												
												Toast toast = new Toast(getActivity());
												toast.setDuration(Toast.LENGTH_LONG);
												toast.setView(toast_view);
												toast.show();
												
												// A RemoteException from the push is printed, and
												// the loop goes on to the next order.
												try {
													((MyApp) getActivity().getApplication()).p2pService.pushMessage(
														(byte) 1,
														item.bill.tableName,
														item.item.name,
														text);
												} catch (RemoteException e) {
													e.printStackTrace();
												}
											}
										}
									}
									
								};
								// Every order in the group is set to state 5, each under its own bill.
								updateOrderStates(group, 5, callback);
								break;
							}
							}
						}
					}).show();
		}
	}
	
	final class CompleteClickListener implements View.OnClickListener {
		private final ItemGroup group;
		
		public CompleteClickListener(final ItemGroup group) {
			this.group = group;
		}
		
		@Override
		public void onClick(final View view) {
			TaskCallback<Boolean> callback = new TaskCallback<Boolean>() {
				
				@Override
				public void deliver(Object[] results) {
					// view is the clicked button, and the animation moves its parent container.
					// The parent slides right by its own width and up by its top plus 50 px over
					// 200 ms; with a top of 120, for example, it rises 170 px.
					View parent = (View) view.getParent();

					TranslateAnimation anim = new TranslateAnimation(
							0, parent.getWidth(), 0, -(parent.getTop() + 50));
					anim.setDuration(200);
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							// Reloading is left until the animation ends, so the row does not
							// vanish before the slide has played.
							activity.reloadOrders();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});

					parent.startAnimation(anim);
				}
			};
			// Every order in the group is set to state 2, each under its own bill.
			updateOrderStates(group, 2, callback);
		}
	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = (KitchenActivity) getActivity();
		activity.todoFragment = this;
		
		// Index 0 and 1 are the two alternating backgrounds the group builders cycle through.
		itemColors = new int[2];
		itemColors[0] = getResources().getColor(R.color.kitchen_todo_item_background);
		itemColors[1] = getResources().getColor(R.color.kitchen_todo_item_background2);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		// The root of kitchen_list_view must itself be a ListView, or this cast fails.
		listView = (ListView) inflater.inflate(
	            R.layout.kitchen_list_view, container, false);
		listView.setAdapter(adapter);
		// Groups are built before the view is returned, so the adapter has rows when the list is
		// first drawn.
		refreshGroups();
		return listView;
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
}
