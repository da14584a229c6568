package com.calvodex.dataengine.commons.concurrent;

import java.util.concurrent.Future;

public class FutureUtils {

    private FutureUtils() {
    }

    /**
     * Cancels without interrupting; a null future is ignored. Returns whether it was cancelled.
     */
    public static boolean cancel(Future<?> toCancel) {
        if (toCancel != null) {
            // false lets a task that is already running finish. A task that is already done or
            // cancelled returns false.
            return toCancel.cancel(false);
        }
        return false;
    }
}
