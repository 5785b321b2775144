package com.selraren.mobile.jmvclibrary.http.progress;

import android.os.SystemClock;

import com.selraren.mobile.jmvclibrary.http.requester.TaskDispatcher;

/**
 * Turns the I/O thread's byte counts into at most one main-thread event per durationMs. The
 * final event (percent 1) is always delivered, once. Unknown sizes pass through as -1.
 */
public abstract class ProgressCallback implements ProgressListener {

    private final int durationMs;

    private long lastTime = -1;
    private long lastBytes;
    private boolean finished;

    public ProgressCallback(int durationMs) {
        this.durationMs = durationMs;
    }

    /**
     * @param speed bytes per second since the previous event (0 when the size is unknown)
     */
    public abstract void onProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    public abstract void onFailed(Exception e);

    @Override
    public final void onProgressChanged(final long current, final long total, final float percentage) {
        final float speed;
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            boolean done = percentage >= 1f;
            if (lastTime < 0) {
                lastTime = now;
            }
            if (finished || (!done && now - lastTime < durationMs)) return;
            finished = done;
            speed = current < 0 ? 0f : (current - lastBytes) * 1000f / Math.max(1, now - lastTime);
            lastTime = now;
            lastBytes = Math.max(current, 0);
        }
        TaskDispatcher.getInstance().getHandler().post(() -> onProgressChanged(current, total, percentage, speed));
    }
}
