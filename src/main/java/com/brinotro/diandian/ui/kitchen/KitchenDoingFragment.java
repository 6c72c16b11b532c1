/*
 * Shows the kitchen's in-progress orders as a list whose rows are read live from the hosting
 * KitchenActivity's doingList rather than from a copy held here. On creation the fragment stores
 * itself in the activity's doingFragment field, giving the activity a reference to it. Each row
 * shows the dish name, table, amount with unit, an optional remark and one line per garnish. Its
 * ready button asks the activity to move that bill item to state 3 through the activity's ready
 * callback. The host must be a KitchenActivity, since every access goes through that cast.
 */
package com.brinotro.diandian.ui.kitchen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.util.NumberUtils;
import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.CachedOrder;

import java.util.ArrayList;

public final class KitchenDoingFragment extends Fragment {

    /**
     * Count and rows come from the activity's doingList on every call, so changes to that list
     * appear only after notifyDataSetChanged is called on this adapter.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Requires the fragment to be attached, because getActivity() is the only path to the
            // data.
            return ((KitchenActivity) getActivity()).doingList.size();
        }

        @Override
        public Object getItem(int position) {
            return getOrder(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so an id stops matching its order once the list shifts.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Captured as final so the click listener below acts on the order this row was bound
            // to.
            final KitchenActivity.KitchenOrder order = getOrder(position);
            final CachedOrder.BillItem item = order.item;

            LinearLayout layout;
            // A recycled row keeps its old contents, so every view below is either set or hidden
            // on each bind to keep the previous order's data from showing through.
            if (convertView != null) {
                layout = (LinearLayout) convertView;
            } else {
                layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.kitchen_doinglist_item, parent, false);
            }

            Button btnReady = (Button) layout.findViewById(R.id.button1);
            // A new listener is set on each bind, replacing the one from the row's previous use.
            btnReady.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    KitchenActivity activity = (KitchenActivity) getActivity();
                    ArrayList list = new ArrayList();
                    // A single-entry list pairing this bill item's id with the target state 3,
                    // sent together with the bill id so the activity updates only this item.
                    list.add(new Pair(order.item.id, 3));
                    activity.updateOrderStates(order.bill.id, list, activity.readyCallback(order));
                }
            });

            TextView caption = (TextView) layout.findViewById(R.id.caption);
            TextView amount = (TextView) layout.findViewById(R.id.amount);
            TextView table = (TextView) layout.findViewById(R.id.dinner_table);

            caption.setText(item.getDisplayName());
            table.setText(order.bill.tableName);
            // Formatted to two decimals before NumberUtils.stripTrailingZeros, with the unit
            // appended with no space; for example an amount of 2 first becomes "2.00".
            amount.setText(NumberUtils.stripTrailingZeros(String.format("%.2f", item.amount)) + item.unit);

            TextView remark = (TextView) layout.findViewById(R.id.remark);
            // A null remark hides the view, while an empty string still shows the label.
            if (item.remark != null) {
                remark.setText("备注: " + item.remark);
                remark.setVisibility(View.VISIBLE);
            } else {
                remark.setVisibility(View.GONE);
            }

            LinearLayout garnishLayout = (LinearLayout) layout.findViewById(R.id.garnishes);
            // Clears garnish views left from the row's previous order; without this, recycled rows
            // would pile up garnish lines.
            garnishLayout.removeAllViews();
            if (item.hasGarnishes()) {
                for (CachedOrder.Garnish garnish : item.garnishes) {
                    // Each garnish gets its own inflated TextView reading "name x amount", with
                    // the amount formatted the same way as the item amount.
                    TextView t = (TextView) LayoutInflater.from(getActivity())
                            .inflate(R.layout.kitchen_garnish_item, garnishLayout, false);
                    t.setText(String.format("%s x %s",
                            garnish.name,
                            NumberUtils.stripTrailingZeros(String.format("%.2f", garnish.amount))));
                    garnishLayout.addView(t);
                }

                garnishLayout.setVisibility(View.VISIBLE);
            } else {
                garnishLayout.setVisibility(View.GONE);
            }

            return layout;
        }
    };

    /**
     * Shared by getItem and getView so that both index into the same activity list.
     */
    protected KitchenActivity.KitchenOrder getOrder(int index) {
        return ((KitchenActivity) getActivity()).doingList.get(index);
    }

    /**
     * Registers this instance on the activity as doingFragment before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((KitchenActivity) getActivity()).doingFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout's root must be a ListView for this cast to succeed.
        ListView list = (ListView) inflater.inflate(R.layout.kitchen_list_view, container, false);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
