// Stand-in for SmartRefreshLayout 1.x (not served by any registry; the 2.x on Central is another
// package built on the old support library). A small working replacement: a ViewGroup around one
// scrolling child that calls the refresh listener when the child is pulled down at its top (or on
// autoRefresh()) and the load-more listener when it is pulled up at its end.
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static DefaultRefreshHeaderCreator headerCreator;
    private static DefaultRefreshFooterCreator footerCreator;

    private RefreshHeader header;
    private RefreshFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableRefresh = true;
    private boolean enableLoadMore = true;
    private RefreshState state = RefreshState.None;
    private int[] primaryColors;

    private final int touchSlop;
    private final int minTrigger;
    /** Current shift of the content: > 0 pulled down, < 0 pulled up. */
    private int offset;
    private float downY;
    private boolean dragging;
    private boolean pullingDown;
    private ValueAnimator animator;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        // Here attrs reach only ViewGroup, so srl attributes set in layout XML have no effect. The
        // library reads its styled attributes there.
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minTrigger = (int) (60 * context.getResources().getDisplayMetrics().density);
        // With no creator set, this stub adds no header or footer. The library falls back on a
        // built-in one.
        if (headerCreator != null) {
            header = headerCreator.createRefreshHeader(context, this);
            addView(header.getView());
        }
        if (footerCreator != null) {
            footer = footerCreator.createRefreshFooter(context, this);
            addView(footer.getView());
        }
        if (primaryColors != null) applyColors();
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        headerCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        footerCreator = creator;
    }

    @Override
    public RefreshLayout setPrimaryColorsId(int... colorIds) {
        primaryColors = new int[colorIds.length];
        for (int i = 0; i < colorIds.length; i++) {
            primaryColors[i] = ContextCompat.getColor(getContext(), colorIds[i]);
        }
        applyColors();
        return this;
    }

    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    public RefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    public RefreshState getState() {
        return state;
    }

    /** Opens the header and calls the refresh listener, unless busy or refresh is disabled. */
    public boolean autoRefresh() {
        if (state != RefreshState.None || !enableRefresh) return false;
        startRefresh();
        return true;
    }

    public RefreshLayout finishRefresh() {
        return finishRefresh(0);
    }

    /** Closes the header after delay ms. */
    public RefreshLayout finishRefresh(int delay) {
        Runnable finish = () -> {
            if (state == RefreshState.Refreshing) {
                setState(RefreshState.RefreshFinish);
                animateTo(0, true);
            }
        };
        if (delay > 0) postDelayed(finish, delay); else finish.run();
        return this;
    }

    public RefreshLayout finishLoadMore() {
        if (state == RefreshState.Loading) {
            setState(RefreshState.LoadFinish);
            animateTo(0, true);
        }
        return this;
    }

    private void applyColors() {
        if (header != null) header.setPrimaryColors(primaryColors);
        if (footer != null) footer.setPrimaryColors(primaryColors);
    }

    private void setState(RefreshState newState) {
        RefreshState old = state;
        state = newState;
        if (header != null) header.onStateChanged(this, old, newState);
        if (footer != null) footer.onStateChanged(this, old, newState);
    }

    private void startRefresh() {
        setState(RefreshState.Refreshing);
        animateTo(trigger(header == null ? null : header.getView()), false);
        if (refreshListener != null) refreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        setState(RefreshState.Loading);
        animateTo(-trigger(footer == null ? null : footer.getView()), false);
        if (loadMoreListener != null) loadMoreListener.onLoadMore(this);
    }

    private int trigger(View view) {
        return view != null && view.getMeasuredHeight() > 0 ? view.getMeasuredHeight() : minTrigger;
    }

    /** Moves the content to target; when closing, the state goes back to None at the end. */
    private void animateTo(int target, boolean closing) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(offset, target).setDuration(250);
        animator.addUpdateListener(a -> applyOffset((Integer) a.getAnimatedValue()));
        if (closing) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    applyOffset(0);
                    setState(RefreshState.None);
                }
            });
        }
        animator.start();
    }

    private void applyOffset(int value) {
        offset = value;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(value);
        }
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((header == null || child != header.getView()) && (footer == null || child != footer.getView())) {
                return child;
            }
        }
        return null;
    }

    /** Starts a drag when the content can't scroll further the way the finger moves. */
    private boolean tryStartDrag(float y) {
        float dy = y - downY;
        if (state != RefreshState.None || Math.abs(dy) <= touchSlop) return false;
        View content = content();
        if (dy > 0 && enableRefresh && (content == null || !content.canScrollVertically(-1))) {
            pullingDown = true;
        } else if (dy < 0 && enableLoadMore && (content == null || !content.canScrollVertically(1))) {
            pullingDown = false;
        } else {
            return false;
        }
        if (animator != null) animator.cancel();
        downY = y - offset * 2;
        dragging = true;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) tryStartDrag(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || tryStartDrag(ev.getY())) {
                    // Half of the finger's travel, kept on the side the drag started on.
                    int value = (int) ((ev.getY() - downY) / 2);
                    value = pullingDown ? Math.max(0, value) : Math.min(0, value);
                    applyOffset(value);
                    RefreshState pulling = pullingDown ? RefreshState.PullDownToRefresh : RefreshState.PullUpToLoad;
                    if (state != pulling) setState(pulling);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void release() {
        if (state == RefreshState.PullDownToRefresh && offset >= trigger(header == null ? null : header.getView())) {
            startRefresh();
        } else if (state == RefreshState.PullUpToLoad && -offset >= trigger(footer == null ? null : footer.getView())) {
            startLoadMore();
        } else {
            if (state != RefreshState.None) setState(RefreshState.None);
            animateTo(0, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        View content = content();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int heightSpec = child == content
                    ? MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = b - t - getPaddingBottom();
        View content = content();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (child == content) {
                child.layout(left, top, left + w, top + h);
            } else if (header != null && child == header.getView()) {
                child.layout(left, top - h, left + w, top);
            } else {
                child.layout(left, bottom, left + w, bottom + h);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
}
