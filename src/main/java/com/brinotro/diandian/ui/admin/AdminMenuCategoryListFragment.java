/*
 * Shows the admin list of menu categories from the application data store, with a "setmeal" row
 * inserted at index 0 on every load, and switches between a browse mode and a sort mode held in
 * sortMode. In browse mode a tap opens the category's menu list (or the set-meal list), and a long
 * press or a row's more button opens an action dialog for edit, delete, sort or garnish
 * management. In sort mode the drag handles appear, swapItems reorders the shared categories list,
 * and saving sends that order without the setmeal row. Each CategoryTask reports to
 * CategoryCallback, which lets the edit dialog close and reloads the list. loadCategories needs
 * the inflated view, so it is first called from onActivityCreated, after onCreateView.
 */
package com.brinotro.diandian.ui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.task.CategoryTask;
import com.brinotro.diandian.task.TaskCallback;
import com.brinotro.util.DialogUtils;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.GripView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜品分类列表界面
 */
public class AdminMenuCategoryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/** 操作的Activity */
    Activity activity;

    /**
     * Rows backing the adapter, which reads this field directly; replaced on each loadCategories
     * call with the setmeal row at index 0.
     */
    private List<Category> categories;
    private DynamicListView listView;
    private CategoryAdapter adapter;

    /** 是否改变分类的排序 */
	private boolean sortMode;
	
	/**
	 * Latest edit dialog, kept so input checks and CategoryCallback can decide whether it closes.
	 */
	private AlertDialog dialog;

    /**
     * 初始化菜品分类
     */
    private void loadCategories() {
    	// Runs on first attach and again after each task result, so the list always restarts from
    	// the stored order and drops any unsaved drag moves.
    	categories = ((MyApp)getActivity().getApplication()).dataStore.getCategories();
    	//增加套餐分类
    	categories.add(0, new Category("setmeal", null, "套餐", 0, 0));
    	
        // The adapter and list wiring are built once; later loads only notify, since the adapter
        // reads the categories field rather than a copy.
        if (adapter == null) {
            adapter = new CategoryAdapter(activity);
            listView = (DynamicListView) getView().findViewById(R.id.activity_dynamiclistview_listview);
            listView.setAdapter(adapter);
            listView.enableDragAndDrop();
            // The touch id matches the grip view bound in getView, so a touch on a row's handle
            // can start a drag.
            listView.setDraggableManager(new TouchViewDraggableManager(R.id.list_row_draganddrop_touchview));
            // The moved callback is empty; the new order lives only in categories, changed by
            // swapItems, until save sends it.
            listView.setOnItemMovedListener(new MovedListener());
            listView.setOnItemLongClickListener(this);
            listView.setOnItemClickListener(this);
        } else {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * The setmeal row gets no actions here; its more button is also hidden in getView.
     */
    private void showCategoryActions(final Category category) {
    	//套餐不允许编辑
		if (!category.id.equals("setmeal")) {
			
			new AlertDialog.Builder(activity)
				.setTitle(category.caption)
				.setItems(new String[] {"编辑", "删除", "排序", "配菜管理"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into the items array: 0 edits, 1 deletes after a
						// confirm dialog, 2 enters sort mode, 3 opens garnish management with the
						// category under the "Menucategory" extra.
						switch (which) {
						case 0:
							showCategoryEditDialog(category);
							break;
						case 1:
							DialogUtils.showMessageDialog("提示", "确定要删除该项吗？", activity, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case AlertDialog.BUTTON_POSITIVE:
										CategoryTask task = new CategoryTask(activity, new CategoryCallback(activity));
										task.delete(category.id);
										break;
									default:
										break;
									}
								}
							}).show();
							break;
						case 2:
							// reload is false so the current order stays and only the rows redraw
							// with drag handles.
							updateMode(true, false);
							break;
						case 3:
							Intent intent = new Intent(getActivity(), AdminGarnishActivity.class);
			    			intent.putExtra("Menucategory", category);
			    	    	startActivity(intent);
			    	    	break;
						default:
							break;
						}
					}
				})
				.create()
				.show();
		}
    }

	/**
	 * reload true refetches from the data store, which discards unsaved drag moves (cancel); false
	 * only redraws the rows with the current order (entering sort mode, or after save).
	 */
	private void updateMode(boolean mode, boolean reload) {
		sortMode = mode;
		
		if (sortMode) {
			getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
			getView().findViewById(R.id.sort_buttons_layout).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.sort_buttons_layout).setVisibility(View.GONE);
		}
		if (reload) {
			loadCategories();
		} else {
			adapter.notifyDataSetChanged();
		}
	}
    
    private void showCategoryEditDialog(final Category category) {
    	// A null category means a new one is created; otherwise its caption is prefilled and
    	// updated.
    	String title = (category != null) ? "修改菜品分类" : "新增菜品分类";
        final Context context = getView().getContext();
        final EditText input = new EditText(context);
        if(category != null){
        	input.setText(category.caption);
        }
        // The dialog is kept in the field so the callback can close it after the request ends.
        dialog = DialogUtils.showViewDialog(title, input, context, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					String caption = input.getText().toString();
					View focusView = null;
					boolean cancel = false;
					
					if (TextUtils.isEmpty(caption)) {
						cancel = true;
						input.setError(getString(R.string.error_field_required));
						focusView = input;
					}
					if (cancel) {
						// 输入有误，聚焦出错的输入框并保持对话框显示
						focusView.requestFocus();
						DialogUtils.setShowing(AdminMenuCategoryListFragment.this.dialog, false);
					} else {
						// update is used for an existing id and submit for a new caption; both
						// report to CategoryCallback.
						CategoryTask task = new CategoryTask(getActivity(), new CategoryCallback(getActivity()));
						if(category != null){
							task.update(category.id, caption);
						}else{
							task.submit(caption);
						}
						//对话框在回调中关闭
					}
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					// Cancel passes true so the dialog is allowed to close.
					DialogUtils.setShowing(AdminMenuCategoryListFragment.this.dialog, true);
					break;
				default:
					break;
				}
			}
		});
        dialog.show();
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Loading waits until here because loadCategories calls getView(), which is only set after
    	// onCreateView.
    	loadCategories();
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!sortMode) {	//非排序模式
			// The position is used straight as the index, so the setmeal row at 0 opens the
			// set-meal list instead of a menu list.
			Category category = categories.get(position);
			//套餐单独显示
			if (category.id.equals("setmeal")) {
				startActivity(new Intent(activity, AdminSetmealListActivity.class));
			} else {
				Intent intent = new Intent(activity, AdminMenuListActivity.class);
				intent.putExtra("menucategory", category);
		    	startActivity(intent);
			}
		}
    }

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (sortMode) {	//排序模式
			if(null != listView){
				// startDragging takes an adapter index, so header rows are subtracted from the
				// list position first.
				listView.startDragging(position -listView.getHeaderViewsCount());
			}
		} else {
			showCategoryActions(categories.get(position));
		}
		// Returning true consumes the long press so the item click does not also run.
		return true;
	}

	/**
	 * Shared by delete, update, submit and save; every result both lets the edit dialog close and
	 * reloads the list.
	 */
	final class CategoryCallback extends TaskCallback {

		public CategoryCallback(Context context) {
			super(context);
		}

		@Override
		protected void handleResult(int what, Object result) {
			// Skip the reload once the host is finishing or the fragment has left it.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			
			// Lets the edit dialog close before the list is rebuilt from the store.
			DialogUtils.setShowing(dialog, true);
			loadCategories();
		}
		
		@Override
		public void handleError(int what, Exception exception) {
			// The dialog is also allowed to close on failure, so it is not left open, before the
			// base class handles the error.
			DialogUtils.setShowing(dialog, true);
			super.handleError(what, exception);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
			showCategoryEditDialog(null);
			break;
		case R.id.btn_cancel:
			updateMode(false, true);
			break;
		case R.id.btn_save:
			// For example [setmeal, B, A] after a drag is sent as [B, A].
			if (categories != null) {
				CategoryTask task = new CategoryTask(activity, new CategoryCallback(activity));
				// The "setmeal" row is no stored category, so it is left out of the order sent.
				List<Category> ordered = new ArrayList<Category>();
				for (Category c : categories) {
					if (!c.id.equals("setmeal")) ordered.add(c);
				}
				task.save(ordered);
			}
			// The rows redraw with the local order at once; the list is later reloaded from the
			// store when the save result arrives in CategoryCallback.
			updateMode(false, false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here and used as the context for dialogs, tasks and intents.
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_admin_menu_category_list, container, false);
		
		rootView.findViewById(R.id.btn_add).setOnClickListener(this);
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.btn_save).setOnClickListener(this);
		
		return rootView;
	}
	
	/**
	 * Reads the fragment's categories field directly, so any change to that list shows after
	 * notifyDataSetChanged.
	 */
	private final class CategoryAdapter extends ArrayAdapter {
		
		private final Context context;

		CategoryAdapter(Context context){
			this.context = context;
		}
		
		/** 交换两项的位置 */
		@Override
		public void swapItems(int i, int j) {
			// Example: swapItems(1, 2) on [setmeal, A, B] leaves [setmeal, B, A].
			Category first = categories.get(i);
			Category other = categories.get(j);
			
			categories.set(i, other);
			categories.set(j, first);
			//刷新列表
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return categories != null ? categories.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (categories != null) ? categories.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The id comes from the Category object, not its position, so with stable ids it stays
			// with an item when swapItems(i, j) swaps it.
			return categories.get(position).hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			CategoryViewHolder viewHolder;
			
			if (v == null) {
				v = LayoutInflater.from(context).inflate(
						R.layout.admin_menu_category_list_item,
						parent, false);
                viewHolder = new CategoryViewHolder();
                viewHolder.title = (TextView) v.findViewById(R.id.txt_caption);
                viewHolder.dragHandle = (GripView) v.findViewById(R.id.list_row_draganddrop_touchview);
                viewHolder.moreButton = (ImageView) v.findViewById(R.id.more);
                v.setTag(viewHolder);
            } else {
                viewHolder = (CategoryViewHolder) v.getTag();
            }
			
			// Handle visibility is set on each bind, so the notify in updateMode also updates
			// recycled rows.
			if (sortMode) {
				viewHolder.dragHandle.setVisibility(View.VISIBLE);
			} else {
				viewHolder.dragHandle.setVisibility(View.GONE);
			}
			
			final Category category = categories.get(position);
			viewHolder.title.setText(category.caption);
			//隐藏套餐分类的操作按钮
			viewHolder.moreButton.setVisibility(category.id.equals("setmeal") ? View.INVISIBLE : View.VISIBLE);
			// A new listener is set on each bind because a recycled row may now show a different
			// category.
			viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showCategoryActions(category);
				}
			});
			
			return v;
		}
		
		private final class CategoryViewHolder {
			TextView title;
			GripView dragHandle;
			ImageView moreButton;
		}
	}
	
	private final class MovedListener  implements  OnItemMovedListener {
		@Override
		public void onItemMoved(int originalPosition, int newPosition) {
		}
	}
}
