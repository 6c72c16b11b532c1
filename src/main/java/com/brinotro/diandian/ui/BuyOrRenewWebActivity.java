/*
 * Opens the in-app web page for buying or renewing the current restaurant's plan. onCreate reads
 * the requested type, writes a title and a page URL carrying the restaurant id into the launching
 * intent, and calls the parent's onCreate only after those extras are in place.
 */
package com.brinotro.diandian.ui;

import android.content.Intent;
import android.os.Bundle;

import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;
import com.brinotro.diandian.entity.Restaurant;
import com.brinotro.diandian.net.ApiUrls;

public class BuyOrRenewWebActivity extends InnerWebActivity {

    /**
     * Intent extra key read in onCreate; its value is compared against TYPE_RENEW.
     */
    public static String EXTRA_TYPE = "type";

    public static int TYPE_BUY = 0;

    public static int TYPE_RENEW = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 初始化参数
        Intent intent = getIntent();

        // Any value other than TYPE_RENEW, including a missing extra (default 0), opens the buy
        // page.
        int type = intent.getIntExtra(EXTRA_TYPE, 0);

        Restaurant currentRestaurant = ((MyApp) getApplication()).dataStore.getRestaurant();
        // With no current restaurant the id is null, and String.format writes the text "null" into
        // the query.
        String restaurantId = null == currentRestaurant ? null : currentRestaurant.id;

        String url;
        if (TYPE_RENEW == type) {
            intent.putExtra("title", getResources().getString(R.string.menu_item_buyme));

            url = String.format("%s?RestaurantID=%s",
                ApiUrls.getWebUrl("restaurant/buy/showRenewals"),
                restaurantId);
        } else {
            intent.putExtra("title", getResources().getString(R.string.select_level));

            url = String.format("%s?RestaurantID=%s",
                ApiUrls.getWebUrl("restaurant/buy/show"),
                restaurantId);
        }
        intent.putExtra("url", url);

        // Called last so the title and url extras are already in the intent.
        super.onCreate(savedInstanceState);
    }

}
