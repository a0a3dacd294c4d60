package jp.valdelix.sdk.common;

/**
 * Waits on its own thread until a condition holds, then continues. With a lock, the condition and
 * the continuation run under it, so a continuation that claims a flag excludes the other waiters.
 */
public class MutexWaiter {
    private static final long TIMEOUT_MILLIS = 10000;
    private static final long INTERVAL_MILLIS = 50;

    public static void waitFor(final Object lock, final InitCallback callback) {
        // The callback runs on this new thread, never on the caller's.
        new Thread() {
            @Override
            public void run() {
                // A 10 s deadline, polled every 50 ms, gives about 200 checks.
                long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
                while (true) {
                    if (lock == null) {
                        if (callback.isReady()) {
                            callback.onReady(true);
                            return;
                        }
                    } else {
                        synchronized (lock) {
                            if (callback.isReady()) {
                                callback.onReady(true);
                                return;
                            }
                        }
                    }
                    // The deadline is checked only after the condition, so a condition met on the
                    // last poll still wins. onReady(false) runs outside the lock.
                    if (System.currentTimeMillis() > deadline) {
                        callback.onReady(false);
                        return;
                    }
                    try {
                        Thread.sleep(INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        // An interrupt is reported the same way as a timeout.
                        callback.onReady(false);
                        return;
                    }
                }
            }
        }.start();
    }
}
