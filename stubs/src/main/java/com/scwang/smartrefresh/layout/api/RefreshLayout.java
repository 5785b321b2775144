// Stand-in for SmartRefreshLayout 1.x's RefreshLayout (not served by any registry): what a header
// creator and the refresh/load-more listeners get to see of the layout.
package com.scwang.smartrefresh.layout.api;

import androidx.annotation.ColorRes;

public interface RefreshLayout {
    RefreshLayout setPrimaryColorsId(@ColorRes int... colorIds);
}
