package com.selraren.mobile.jmvclibrary.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * One cell of a bottom tab bar (e.g. an icon above a text). A tap asks the delegate whether the
 * state should change and then tells it; a second tap within the double-tap timeout also calls
 * {@link #afterDoubleClick()}, a long press calls {@link #afterLongClick()}.
 * {@link #setItemSelected(boolean)} sets the selected state of this view and its children.
 */
public class TabItemView extends LinearLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Class<? extends Fragment> fragmentClass;
    private Delegate delegate;
    private boolean itemSelected;
    private long lastClickTime = -1;

    public TabItemView(Context context) {
        this(context, null);
    }

    public TabItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // icon above text, centred, unless the layout says otherwise
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "orientation") == null) {
            setOrientation(VERTICAL);
        }
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "gravity") == null) {
            setGravity(Gravity.CENTER);
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick();
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return afterLongClick();
            }
        });
    }

    private void onTabClick() {
        long now = SystemClock.uptimeMillis();
        boolean doubleClick = lastClickTime >= 0 && now - lastClickTime <= ViewConfiguration.getDoubleTapTimeout();
        lastClickTime = doubleClick ? -1 : now;
        if (delegate != null && delegate.shouldChangeTabItemState(this)) {
            delegate.onTabItemStateChanged(this);
        }
        if (doubleClick) {
            afterDoubleClick();
        }
    }

    /** Called on the second tap of a double tap. */
    public void afterDoubleClick() {
    }

    /** Called on a long press; true consumes it. */
    public boolean afterLongClick() {
        return false;
    }

    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    public void setFragmentClass(Class<? extends Fragment> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public boolean isItemSelected() {
        return itemSelected;
    }

    public void setItemSelected(boolean selected) {
        itemSelected = selected;
        setSelected(selected); // ViewGroup passes it to the children
    }

    public interface Delegate {
        /** Whether a tap on the tab should change its state. */
        boolean shouldChangeTabItemState(TabItemView tabItemView);

        void onTabItemStateChanged(TabItemView tabItemView);
    }
}
