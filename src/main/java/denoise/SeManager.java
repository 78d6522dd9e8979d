package denoise;

import android.content.Context;

import com.iflytek.iflyse.SEEngine;

/** Sets up the speech enhancement engine. */
public class SeManager {
    /** Set by whoever starts initEngine, cleared when initEngine has finished. */
    public volatile boolean initializing;

    /** Authorises the engine for uid and reports the engine's code (0: ready). */
    public void initEngine(Context context, String uid, ApiReplyCallback callback) {
        int code = SEEngine.auth(context, uid);
        callback.onAuthResult(code);
        initializing = false;
    }
}
