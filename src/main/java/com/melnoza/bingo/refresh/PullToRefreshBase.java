package com.melnoza.bingo.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling view that refreshes when pulled: down at its top (hasPullFromTop() true) or up at
 * its bottom (false). The indicators sit above and below the view, never inside it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** Finger distance per pixel of pull. */
    private static final float RESISTANCE = 2f;

    private final T refreshableView;
    private final TextView headerView;
    private final TextView footerView;
    private final int touchSlop;
    /** Height of an indicator, and the pull needed to refresh. */
    private final int indicatorHeight;

    private OnRefreshListener onRefreshListener;
    private boolean pullToRefreshEnabled = true;
    private boolean refreshing;
    private boolean pullFromTop = true;
    private boolean beingDragged;
    private boolean dragFromTop;
    private float downY;
    private float pulled;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        indicatorHeight = (int) (48 * getResources().getDisplayMetrics().density);
        headerView = createIndicator(context);
        footerView = createIndicator(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, indicatorHeight));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, indicatorHeight));
    }

    /** Makes the view that scrolls; called once from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the view shows its very beginning, so a pull down starts a refresh. */
    protected abstract boolean isReadyForPullFromTop();

    /** Whether the view shows its very end, so a pull up starts a refresh. */
    protected abstract boolean isReadyForPullFromBottom();

    private TextView createIndicator(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(GONE);
        return tv;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullToRefreshEnabled = enabled;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** true when the current (or last) refresh was pulled from the top, false from the bottom. */
    public boolean hasPullFromTop() {
        return pullFromTop;
    }

    /** Starts a refresh as if pulled from the top (true) or the bottom (false). */
    public void setRefreshing(boolean fromTop) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        pullFromTop = fromTop;
        TextView indicator = fromTop ? headerView : footerView;
        indicator.setText(fromTop ? "正在刷新..." : "正在加载...");
        indicator.setVisibility(VISIBLE);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
        headerView.setVisibility(GONE);
        footerView.setVisibility(GONE);
    }

    /** Starts a drag when the finger has moved past the slop towards a ready end. */
    private void checkDragStart(float y) {
        float dy = y - downY;
        if (dy > touchSlop && isReadyForPullFromTop()) {
            beingDragged = true;
            dragFromTop = true;
        } else if (dy < -touchSlop && isReadyForPullFromBottom()) {
            beingDragged = true;
            dragFromTop = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pullToRefreshEnabled || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            beingDragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!beingDragged) {
                checkDragStart(ev.getY());
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            beingDragged = false;
            break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pullToRefreshEnabled || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            beingDragged = false;
            return isReadyForPullFromTop() || isReadyForPullFromBottom();
        case MotionEvent.ACTION_MOVE:
            if (!beingDragged) {
                checkDragStart(ev.getY());
            }
            if (beingDragged) {
                float dy = (ev.getY() - downY) / RESISTANCE;
                pulled = Math.max(0, dragFromTop ? dy : -dy);
                TextView indicator = dragFromTop ? headerView : footerView;
                indicator.setVisibility(VISIBLE);
                if (pulled >= indicatorHeight) {
                    indicator.setText(dragFromTop ? "松开刷新" : "松开加载");
                } else {
                    indicator.setText(dragFromTop ? "下拉刷新" : "上拉加载更多");
                }
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (!beingDragged) {
                return false;
            }
            beingDragged = false;
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulled >= indicatorHeight) {
                setRefreshing(dragFromTop);
            } else {
                onRefreshComplete();
            }
            pulled = 0;
            return true;
        }
        return false;
    }
}
