// Stand-in for SmartRefreshLayout 1.x's ClassicsFooter (not served by any registry): a progress
// spinner and a line of text below the content while it is pulled up and while loading more.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * Unlike the library's ClassicsFooter, which also shows an arrow image while the content is pulled
 * up, this stub has no arrow: only the spinner, and that only in the Loading state.
 */
public class ClassicsFooter extends LinearLayout implements RefreshFooter {

    private final ProgressBar progress;
    private final TextView title;

    public ClassicsFooter(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dp(60));
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(dp(20), dp(20)));
        title = new TextView(context);
        title.setPadding(dp(10), 0, 0, 0);
        title.setText("上拉加载更多");
        addView(title);
    }

    /** Size of the spinner, in dp. */
    public ClassicsFooter setDrawableSize(float size) {
        LayoutParams params = (LayoutParams) progress.getLayoutParams();
        params.width = params.height = dp(size);
        progress.setLayoutParams(params);
        return this;
    }

    @Override
    public View getView() {
        return this;
    }

    /** colors[0] is the background, colors[1] the text and spinner colour. */
    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length == 0) return;
        setBackgroundColor(colors[0]);
        if (colors.length > 1) {
            title.setTextColor(colors[1]);
            progress.setIndeterminateTintList(ColorStateList.valueOf(colors[1]));
        }
    }

    @Override
    public void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {
        progress.setVisibility(newState == RefreshState.Loading ? VISIBLE : GONE);
        if (newState == RefreshState.Loading) {
            title.setText("正在加载...");
        } else if (newState == RefreshState.LoadFinish) {
            title.setText("加载完成");
        } else if (newState == RefreshState.PullUpToLoad) {
            title.setText("上拉加载更多");
        }
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
