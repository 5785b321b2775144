package com.selravel.mobile.multiitemadapter.library;

/** An item of a {@link MultiItemAdapter}; the type picks its view holder. */
public interface MultiItem {
    int getItemType();
}
