package com.brinotro.diandian.ui.admin;

import android.view.animation.TranslateAnimation;

import com.brinotro.diandian.adapter.FragmentViewPagerAdapter;

/**
 * Slides the cursor from the previous tab to the new one and moves the selected color to the new
 * tab label.
 */
final class  AdminMainActivity$4 extends
        FragmentViewPagerAdapter.PageSelectListener {

    final AdminMainActivity this$0;
    int tabOffset1;
    int tabOffset2;
    int tabOffset3;
    
    AdminMainActivity$4(AdminMainActivity adminmainactivity)
    {   
        this$0 = adminmainactivity;
        // One tab step is two half-widths plus extraOffset. With a 1080 px screen and extraOffset
        // 0 the steps are 270, 540 and 810.
        tabOffset1 = this$0.cursorOffset*2+this$0.extraOffset;
        tabOffset2 = tabOffset1*2;
        tabOffset3 = tabOffset1*3;
    }
    
    @Override
    public final void onPageChanged(int i) {
    	
    	TranslateAnimation ta = null;
    	
        // Each branch animates from the position of currentTab, so currentTab must still hold the
        // old page at this point.
        switch (i) {
        case  0:
            if (this$0.currentTab == 1) {
				ta = new TranslateAnimation(tabOffset1, 0, 0, 0);
				this$0.tabMenu.setTextColor(this$0.normalTextColor);
			} else if (this$0.currentTab == 2) {
				ta = new TranslateAnimation(tabOffset2, 0, 0, 0);
				this$0.tabTable.setTextColor(this$0.normalTextColor);
			} else if (this$0.currentTab == 3) {
				ta = new TranslateAnimation(tabOffset3, 0, 0, 0);
				this$0.tabUser.setTextColor(this$0.normalTextColor);
			}
            this$0.tabOperation.setTextColor(this$0.selectedTextColor);
            break;
        case  1:
            if (this$0.currentTab == 0) {
				ta = new TranslateAnimation(this$0.cursorOffset, tabOffset1, 0, 0);
				this$0.tabOperation.setTextColor(this$0.normalTextColor);
			} else if (this$0.currentTab == 2) {
				ta = new TranslateAnimation(tabOffset2, tabOffset1, 0, 0);
				this$0.tabTable.setTextColor(this$0.normalTextColor);
			} else if (this$0.currentTab == 3) {
				ta = new TranslateAnimation(tabOffset3, tabOffset1, 0, 0);
				this$0.tabUser.setTextColor(this$0.normalTextColor);
			}
            this$0.tabMenu.setTextColor(this$0.selectedTextColor);
            break;
        case  2:
            if (this$0.currentTab == 0) {
				ta = new TranslateAnimation(this$0.cursorOffset, tabOffset2, 0, 0);
				this$0.tabOperation.setTextColor(this$0.normalTextColor);
			} else if (this$0.currentTab == 1) {
				ta = new TranslateAnimation(tabOffset1, tabOffset2, 0, 0);
				this$0.tabMenu.setTextColor(this$0.normalTextColor);
			} else if (this$0.currentTab == 3) {
				ta = new TranslateAnimation(tabOffset3, tabOffset2, 0, 0);
				this$0.tabUser.setTextColor(this$0.normalTextColor);
			}
            this$0.tabTable.setTextColor(this$0.selectedTextColor);
            break;
        case  3:
            if (this$0.currentTab == 0) {
				ta = new TranslateAnimation(this$0.cursorOffset, tabOffset3, 0, 0);
				this$0.tabOperation.setTextColor(this$0.normalTextColor);
			} else if (this$0.currentTab == 1) {
				ta = new TranslateAnimation(tabOffset1, tabOffset3, 0, 0);
				this$0.tabMenu.setTextColor(this$0.normalTextColor);
			} else if (this$0.currentTab == 2) {
				ta = new TranslateAnimation(tabOffset2, tabOffset3, 0, 0);
				this$0.tabTable.setTextColor(this$0.normalTextColor);
			}
            this$0.tabUser.setTextColor(this$0.selectedTextColor);
            break;
        }						
        // Updated only after the start position is chosen, ready for the next page change.
        this$0.currentTab = i;
        // Keeps the cursor at its end position after the 300 ms slide, because the animation does
        // not move the view itself.
        ta.setFillAfter(true);
        ta.setDuration(300);
        this$0.cursor.startAnimation(ta);
    }

}
