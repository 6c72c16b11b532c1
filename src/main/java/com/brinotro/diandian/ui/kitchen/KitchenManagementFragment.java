/*
 * Lets kitchen staff mark menu dishes as out of stock or available again, filtered by a search
 * term typed on an on-screen NinePatchTyper. filterItems is the single path that changes the term
 * and the list. It writes the term into searchInput, scans every dish from MenuCache.instance,
 * keeps the matches and notifies the adapter. Typed keys append to the term, backspace drops the
 * last character and clear empties it. Tapping the search box shows the typer, and the hide action
 * hides it. Row buttons send the dish's state with bit 1 set or cleared to the activity through
 * updateMenuState, and refresh re-runs the current filter on the UI thread.
 */
package com.brinotro.diandian.ui.kitchen;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.diandian.R;
import com.brinotro.diandian.data.MenuCache;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.widget.NinePatchTyper;

import java.util.ArrayList;
import java.util.List;

public final class KitchenManagementFragment extends Fragment
        implements View.OnClickListener, NinePatchTyper.KeyPressListener {

    /**
     * Holds the current search term: key handlers read it back to build the next term, and
     * filterItems writes it. It stays null until onCreateView runs.
     */
    TextView searchInput;
    /**
     * Cached in onCreate so the row click listeners can reach updateMenuState.
     */
    KitchenActivity activity;

    private MenuCache dataSource;
    private ListView listView;
    /**
     * Null until the first filterItems call, and the adapter treats null as an empty list.
     */
    private List<Dish> items;
    private NinePatchTyper typer;

    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Unguarded, unlike getCount, because the list only asks for views when the count is
            // above zero.
            final Dish item = items.get(position);

            ViewHolder holder;
            // Child views are looked up once per inflated row and kept in the row's tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.kitchen_management_list_item, parent, false);

                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.outOfStockButton = (Button) convertView.findViewById(R.id.btn_out_of_stock);
                holder.recoverButton = (Button) convertView.findViewById(R.id.btn_recover);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TextView title = holder.titleView;
            title.setText(item.displayCaption());
            // Set on every bind so a recycled row does not keep a strike-through from an
            // out-of-stock dish.
            title.getPaint().setStrikeThruText(item.hasFlag(1));

            // flag 1 marks the menu item as out of stock
            if (item.hasFlag(1)) {
                // Out-of-stock rows are greyed and offer only the recover button.
                title.setTextColor(Color.GRAY);

                holder.outOfStockButton.setVisibility(View.GONE);

                holder.recoverButton.setVisibility(View.VISIBLE);
                holder.recoverButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clears only bit 1 and keeps the other bits; for example, state 3 becomes
                        // 2.
                        activity.updateMenuState(
                                item.id,
                                item.state & ~1);
                    }
                });
            } else {
                // Available rows use the orangered color and offer only the out-of-stock button.
                title.setTextColor(getResources().getColor(R.color.orangered));

                holder.recoverButton.setVisibility(View.GONE);

                holder.outOfStockButton.setVisibility(View.VISIBLE);
                holder.outOfStockButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Sets bit 1 and keeps the rest; for example, state 2 becomes 3.
                        activity.updateMenuState(
                                item.id,
                                item.state | 1);
                    }
                });
            }

            return convertView;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this instance on the activity as managementFragment and keeps the cast
        // activity for later clicks.
        activity = (KitchenActivity) getActivity();
        activity.managementFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.kitchen_fragment_mangement, container, false);

        // Assigned alongside searchInput, so refresh's null check on searchInput also keeps
        // filterItems from running before dataSource exists.
        dataSource = MenuCache.instance;

        listView = (ListView) layout.findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        searchInput = (TextView) layout.findViewById(R.id.edtSearch);
        searchInput.setOnClickListener(this);

        typer = (NinePatchTyper) layout.findViewById(R.id.typer);
        typer.setOnPressedListener(this);

        // Fills the list with the empty search term before the view is returned.
        filterItems("");

        return layout;
    }

    /**
     * Builds a new list and then swaps the reference, rather than editing items in place. It
     * touches views and the adapter, so it must run on the UI thread.
     */
    void filterItems(String searchTerm) {
        searchInput.setText(searchTerm);

        List<Dish> found = new ArrayList<Dish>();

        for (Dish menu : dataSource.getAllMenus()) {
            if (menu.matchesSearch(searchTerm)) {
                found.add(menu);
            }
        }

        items = found;
        adapter.notifyDataSetChanged();
    }

    /**
     * Re-filters with the current term and refreshes the list on the UI thread, e.g. after a
     * menu state change.
     */
    void refresh() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Skips filtering when the view has not been created yet, because searchInput and
                // dataSource are still null then.
                if (searchInput != null) {
                    filterItems(searchInput.getText().toString());
                }

                // Runs even when filtering was skipped.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onKeyPressed(char key) {
        // Appends the pressed character to the shown term; for example, "ab" plus 'c' filters on
        // "abc".
        filterItems(searchInput.getText().toString() + key);
    }

    @Override
    public void onActionPressed(int key) {
        switch (key) {
            case R.id.backspace:
            {
                String searchTerm = searchInput.getText().toString();
                // Backspace on an empty term does nothing.
                if (searchTerm.length() > 0) {
                    filterItems(searchTerm.substring(0, searchTerm.length() - 1));
                }
                break;
            }

            case R.id.clear:
                filterItems("");
                break;

            case R.id.hide_typer:
                // The typer stays hidden until the search box is tapped again, through onClick.
                typer.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edtSearch:
                typer.setVisibility(View.VISIBLE);
                break;
        }
    }

    private final class ViewHolder {
        TextView titleView;
        Button outOfStockButton;
        Button recoverButton;
    }

}
