package com.selraren.mobile.jmvclibrary.utils.gif;

/**
 * Progress of a GIF encode, called on the encoding thread.
 */
public interface OnProgressChangedListener {

    /**
     * @param progress percent done, 0..100
     */
    void onProgressChanged(float progress);
}
