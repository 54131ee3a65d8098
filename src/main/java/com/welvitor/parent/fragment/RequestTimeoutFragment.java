/*
 * Runs one restartable 30-second timer per page on the main looper: startTimeout arms it,
 * cancelTimeout disarms it, and the volatile flag lets isWaiting be read from any thread.
 */
package com.welvitor.parent.fragment;

import android.os.Handler;
import android.os.Looper;

/**
 * A page that waits for a backend answer: startTimeout starts the wait, cancelTimeout ends it when
 * the answer comes, and onTimeout is called on the main thread when none came in time.
 */
public abstract class RequestTimeoutFragment extends BaseFragment {

    private static final String TAG = RequestTimeoutFragment.class.getSimpleName();

    /**
     * Longer than the HTTP client's connect and read timeouts together.
     */
    static final long TIMEOUT_MILLIS = 30 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean waiting;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Cleared before onTimeout, so isWaiting() already reads false inside it.
            waiting = false;
            onTimeout();
        }
    };

    protected void startTimeout() {
        // Removing any pending run first means a second start restarts the wait instead of
        // queueing two timeouts.
        handler.removeCallbacks(timeout);
        waiting = true;
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
    }

    protected void cancelTimeout() {
        waiting = false;
        handler.removeCallbacks(timeout);
    }

    protected boolean isWaiting() {
        return waiting;
    }

    abstract void onTimeout();
}
