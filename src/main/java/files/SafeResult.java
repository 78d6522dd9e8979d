/*
 * Lets code on any thread answer a Flutter Result. The first of success, error or notImplemented
 * wins the compareAndSet on answered and posts its call to the main looper. Every later call is
 * dropped without effect.
 */
package files;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/** Answers the wrapped Result once, on the main thread, whichever thread answers it. */
public final class SafeResult implements MethodChannel.Result {

    private final MethodChannel.Result result;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean answered = new AtomicBoolean();

    public SafeResult(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void success(Object value) {
        // compareAndSet flips the flag atomically, so when two threads answer at once only one of
        // them posts.
        if (answered.compareAndSet(false, true)) {
            handler.post(() -> result.success(value));
        }
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        if (answered.compareAndSet(false, true)) {
            handler.post(() -> result.error(errorCode, errorMessage, errorDetails));
        }
    }

    @Override
    public void notImplemented() {
        if (answered.compareAndSet(false, true)) {
            handler.post(result::notImplemented);
        }
    }
}
