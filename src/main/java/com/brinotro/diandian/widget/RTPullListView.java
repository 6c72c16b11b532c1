package com.brinotro.diandian.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that is refreshed by pulling it down from its top: the list follows the pull, and
 * letting go past the threshold calls the listener; it springs back on onRefreshComplete(). No
 * header row is added, so item positions stay the adapter's.
 */
public class RTPullListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int THRESHOLD = 80;

    private OnRefreshListener refreshListener;
    private float startY = -1;
    private boolean refreshing = false;

    public RTPullListView(Context context) {
        this(context, null);
    }

    public RTPullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        setPadding(getPaddingLeft(), 0, getPaddingRight(), getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startY >= 0 && !refreshing) {
                    int pulled = (int) Math.max(0, ev.getY() - startY) / 2;
                    setPadding(getPaddingLeft(), pulled, getPaddingRight(), getPaddingBottom());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (startY >= 0 && !refreshing && (ev.getY() - startY) / 2 > THRESHOLD) {
                    refreshing = true;
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (!refreshing) {
                    onRefreshComplete();
                }
                startY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
