/*
 * Receives bytes so far, the total and their fraction; all three are -1 when the length is
 * unknown.
 */
package com.selraren.mobile.jmvclibrary.http.progress;

public interface ProgressListener {

    void onProgressChanged(long current, long total, float percentage);
}
