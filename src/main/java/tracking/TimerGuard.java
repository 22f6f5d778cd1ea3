package tracking;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Delays work while a hold is in force: postWhenReleased runs at once when nothing is held, else
 * on the main thread when the hold ends.
 */
public class TimerGuard {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long releaseAt;

    public void holdFor(long millis) {
        releaseAt = Math.max(releaseAt, SystemClock.uptimeMillis() + millis);
    }

    public void postWhenReleased(Runnable runnable) {
        if (SystemClock.uptimeMillis() >= releaseAt) {
            runnable.run();
        } else {
            handler.postAtTime(runnable, releaseAt);
        }
    }
}
