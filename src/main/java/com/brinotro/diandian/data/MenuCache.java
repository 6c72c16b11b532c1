/*
 * Keeps one process-wide index of the menu, built from a DataManager: its categories, plus dishes
 * grouped by category, by id and by caption. init registers the single instance as both the table
 * and restaurant listener and builds the index once. Either change event then rebuilds every map
 * and forwards the event to one optional observer. Reads and rebuilds are synchronized on the
 * instance, so a reader never sees maps partway through a rebuild.
 */
package com.brinotro.diandian.data;

import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.entity.Dish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MenuCache implements DataManager.RestaurantChangeListener, DataManager.TableChangeListener {
    public static MenuCache instance;

    protected MenuCache() {
    }

    private List<Category> categories;
    // CategoryId => MenuItem
    private final Map<String, List<Dish>> menusByCategory = new HashMap<>();

    // key is id
    private final Map<String, Dish> menuById = new HashMap<>();
    // key is caption
    private final Map<String, Dish> menuByName = new HashMap<>();

    private DataManager.TableChangeListener listener;

    @Override
    public final void onTableChanged(DataManager dm) {
        rebuildIndex(dm);
        //刷新
        if (listener != null)
            listener.onTableChanged(dm);
    }

    /**
     * Only the first DataManager passed here is registered and indexed. Later calls, including
     * those through getInstance, ignore their argument.
     */
    public static void init(DataManager dm) {
        if (instance == null) {
            instance = new MenuCache();
            dm.tableListener = instance;
            dm.restaurantListener = instance;
            instance.rebuildIndex(dm);
        }
    }

    public static MenuCache getInstance(DataManager dm) {
        MenuCache.init(dm);
        return instance;
    }

    /**
     * When the DataManager has no categories, categories becomes null and false is returned, while
     * the dish maps keep their previous contents.
     */
    private synchronized boolean rebuildIndex(DataManager dm) {
        categories = dm.getCategories();
        if (categories == null) return false;

        menusByCategory.clear();
        menuById.clear();
        menuByName.clear();

        List<Dish> menus = dm.getAllMenus();
        for (Dish menu : menus) {
            menuById.put(menu.id, menu);
            // Captions are not unique keys: if two dishes share a caption, the later one in the
            // list wins.
            menuByName.put(menu.caption, menu);

            List<Dish> menusUnderCategory = menusByCategory.get(menu.categoryId);
            if (menusUnderCategory == null) {
                menusUnderCategory = new ArrayList<>();
                menusByCategory.put(menu.categoryId, menusUnderCategory);
            }
            menusUnderCategory.add(menu);
        }
        // The full list is stored under the key "allmenu", which replaces any category whose id is
        // "allmenu".
        menusByCategory.put("allmenu", menus);

        return true;
    }

    public final synchronized List<Category> getCategories() {
        return categories;
    }

    public final synchronized List<Dish> getMenusByCategory(String categoryId) {
        return menusByCategory.get(categoryId);
    }

    public final synchronized List<Dish> getAllMenus() {
        return menusByCategory.get("allmenu");
    }

    public final synchronized Dish getMenuById(String menuId) {
        return menuById.get(menuId);
    }

    public final synchronized Dish getMenuByName(String name) {
        return menuByName.get(name);
    }

    /**
     * Returns the previous observer so a caller can restore it when it is done.
     */
    public final DataManager.TableChangeListener setObserver(DataManager.TableChangeListener listener) {
        DataManager.TableChangeListener oldListener = this.listener;
        this.listener = listener;
        return oldListener;
    }

    @Override
    public final void onRestaurantChanged(DataManager dm) {
        //更换了全部数据,索引也要重建
        onTableChanged(dm);
    }

    /**
     * 檢查菜是否可點（未售完）
     */
    public final synchronized boolean isAvailable(String menuId, Set<String> remoteSoldoutCategories) {
        // An id missing from the index counts as available. A known dish is unavailable if it has
        // flag 1 or its category is in remoteSoldoutCategories. A null set skips the category
        // check.
        Dish m = menuById.get(menuId);
        if (m != null) {
            if (m.hasFlag(1))
                return false;

            if (remoteSoldoutCategories != null) {
                if (remoteSoldoutCategories.contains(m.categoryId))
                    return false;
            }
        }
        return true;
    }
}
