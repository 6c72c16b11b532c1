/*
 * Arranges children in rows from left to right. A new row starts when the next child plus its
 * horizontal margins would push the row past the view width. onMeasure and onLayout apply the same
 * wrapping rule. onMeasure adds up row heights to size the view, while onLayout places each child
 * and records in lineCounts how many children landed on each row. Rows are separated by
 * lineSpacing, read from the FlowLayout styleable, and items by a fixed itemSpacing; GONE children
 * take no space.
 */
package com.brinotro.diandian.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brinotro.diandian.R;

import java.util.ArrayList;
import java.util.List;

public class MyFlowLayout extends ViewGroup {
    List<View> childViews = new ArrayList<View>();
    private Context context;
    /**
     * Vertical gap in pixels between rows. The constructor overwrites it from attribute index 0,
     * which also defaults to 5.
     */
    private int lineSpacing = 5;
    /**
     * Horizontal gap in pixels after each item. It is not read from attributes.
     */
    private int itemSpacing = 5;
    private int usedWidth;

    /**
     * Rebuilt on every layout pass, with one entry per row in row order.
     */
    List<Integer> lineCounts = new ArrayList<Integer>();

    public MyFlowLayout(Context context) {
        this(context, null);
    }

    public MyFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        lineSpacing = a.getDimensionPixelSize(0, 5);
        a.recycle();
    }

    /**
     * These three factories produce MarginLayoutParams, so children that get their params through
     * them take the margin branches in onMeasure and onLayout.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.MarginLayoutParams(super.generateDefaultLayoutParams());
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ViewGroup.MarginLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = this.getPaddingLeft();
        int childRight = this.getPaddingRight();
        int lineHeight = 0;
        int childNum = getChildCount();
        // The width of this view. Rows are checked against it, with the padding counted inside
        // linewidth.
        int viewRight = r - l;
        usedWidth = viewRight - childLeft - childRight;
        int childTop = this.getPaddingTop();
        lineCounts.clear();

        int contentX = childLeft;
        // linewidth starts with both paddings. A child fits while paddings plus the widths of the
        // items on the line, each with its spacing, stay within the view width.
        int linewidth = childLeft + childRight;
        int count = 0;
        // Example: width 100, padding 10 each side, no margins. linewidth starts at 20. A 30px
        // child fits (50 ≤ 100) at x 10, and linewidth becomes 55. A 40px child fits (95) at x 45,
        // and linewidth becomes 100. A 10px child then fails (110 > 100) and moves to x 10 on the
        // next row.
        for (int i = 0; i < childNum; i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            LayoutParams layoutParams = child.getLayoutParams();
            int cL, cT, cR, cB;
            int topMargin = 0, leftMargin = 0;
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layoutParams;
                // Here leftMargin sums the left and right margins and topMargin sums the top and
                // bottom margins, giving the full space the child takes. The child itself is
                // shifted only by its left and top margins.
                leftMargin = param.leftMargin + param.rightMargin;
                topMargin = param.topMargin + param.bottomMargin;
                cL = contentX + param.leftMargin;
                cT = childTop + param.topMargin;
                cR = contentX + param.leftMargin + childWidth;
                cB = childTop + param.topMargin + childHeight;
            } else {
                cL = contentX;
                cT = childTop;
                cR = contentX + childWidth;
                cB = childTop + childHeight;
            }
            int itemWidth = leftMargin + childWidth;
            int itemHeight = topMargin + childHeight;

            // Item does not fit on the current line: start a new one
            if (linewidth + itemWidth > viewRight) {
                // The finished row's count is recorded before the counters reset. The next row's
                // top moves down by the previous row's tallest item plus lineSpacing, and this
                // child's bounds are recomputed from the left padding. If the first visible child
                // is already wider than the view, this runs with count 0, recording an empty row
                // and moving down by lineSpacing alone.
                lineCounts.add(count);
                childTop += lineHeight + lineSpacing;
                linewidth = childLeft + childRight;
                lineHeight = 0;
                count = 0;
                contentX = childLeft;
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layoutParams;
                    cL = childLeft + param.leftMargin;
                    cT = childTop + param.topMargin;
                    cR = childLeft + param.leftMargin + childWidth;
                    cB = childTop + param.topMargin + childHeight;
                } else {
                    cL = childLeft;
                    cT = childTop;
                    cR = childLeft + childWidth;
                    cB = childTop + childHeight;
                }
            }
            // Each child is laid out in the same pass that counts it, top-aligned in its row. A
            // row's height therefore only shifts the rows below it.
            child.layout(cL, cT, cR, cB);
            count++;
            if (itemHeight > lineHeight) {
                lineHeight = itemHeight;
            }
            // Spacing is added after every item, so the fit test for the next item already
            // includes the gap in front of it.
            linewidth += itemWidth + itemSpacing;
            contentX += itemWidth + itemSpacing;
        }

        // The last row is never closed by a wrap, so its count is added here. With no visible
        // children the list holds a single 0.
        lineCounts.add(count);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int selfWidth = 0;
        int selfHeight = 0;
        int childWidth = 0;
        int childHeight = 0;
        int childNum = getChildCount();
        int padLeft = this.getPaddingLeft();
        int padRight = this.getPaddingRight();
        int padtop = this.getPaddingTop();
        int padBottom = this.getPaddingBottom();
        int linewidth = padLeft + padRight;
        int lineHeight = 0;
        // The measured width is always the size from the spec; only the height depends on the
        // children.
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < childNum; i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int topMargin = 0, leftMargin = 0;
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();

                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    // The running row offset padtop is passed as heightUsed. Children on later
                    // rows are therefore measured against the height left below the rows above
                    // them.
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, padtop);
                    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layoutParams;
                    leftMargin = param.leftMargin + param.rightMargin;
                    topMargin = param.topMargin + param.bottomMargin;
                } else {
                    measureChild(child, widthMeasureSpec, heightMeasureSpec);
                }
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                int itemWidth = leftMargin + childWidth;
                int itemHeight = topMargin + childHeight;
                selfWidth = MeasureSpec.getSize(widthMeasureSpec);
                // The wrap test matches onLayout, and padtop accumulates the top of each new row.
                if (linewidth + itemWidth > selfWidth) {
                    padtop += lineSpacing + lineHeight;
                    linewidth = padLeft + padRight;
                    lineHeight = 0;
                }

                if (itemHeight > lineHeight) {
                    lineHeight = itemHeight;
                }
                linewidth += itemWidth + itemSpacing;
            }
        }
        int mode = MeasureSpec.getMode(heightMeasureSpec);

        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        // An EXACTLY height is kept as given. Otherwise, with two rows of height 20, lineSpacing 5
        // and padding 4 top and bottom, padtop ends at 29 and the height is 29 + 20 + 4 = 53.
        selfHeight = (mode == MeasureSpec.EXACTLY) ? measureHeight : padtop + lineHeight + padBottom;

        setMeasuredDimension(viewWidth, selfHeight);
    }
}
