// Stand-in for SmartRefreshLayout 1.x's MaterialHeader (not served by any registry): a spinning
// progress circle shown above the content while it is pulled down and while refreshing.
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

public class MaterialHeader extends FrameLayout implements RefreshHeader {

    private final ProgressBar progress;
    private final GradientDrawable circle = new GradientDrawable();

    /**
     * This stub has only a Context constructor, unlike the library's MaterialHeader, which also
     * takes an AttributeSet. So this stub can't be inflated from layout XML.
     */
    public MaterialHeader(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (60 * density));
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        int padding = (int) (6 * density);
        progress.setPadding(padding, padding, padding, padding);
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        progress.setBackground(circle);
        int size = (int) (40 * density);
        addView(progress, new LayoutParams(size, size, Gravity.CENTER));
    }

    @Override
    public View getView() {
        return this;
    }

    /** colors[0] fills the circle, colors[1] (or colors[0] alone) tints the spinner. */
    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length == 0) return;
        if (colors.length > 1) circle.setColor(colors[0]);
        progress.setIndeterminateTintList(ColorStateList.valueOf(colors[colors.length > 1 ? 1 : 0]));
    }

    @Override
    public void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {
        progress.setVisibility(newState == RefreshState.RefreshFinish ? INVISIBLE : VISIBLE);
    }
}
