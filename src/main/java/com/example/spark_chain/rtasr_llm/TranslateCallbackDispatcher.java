/*
 * Posted by RtAsrTranslateLLM.ITSCallbacksImpl to the main-looper handler: mode 0 calls
 * dispatchError, any other mode dispatchResult. onError posts 0 and onResult posts 1, and both
 * reach Flutter as onRtAsrResult, since a failed translation is reported as a result with an empty
 * dst.
 */
package com.example.spark_chain.rtasr_llm;

import java.util.HashMap;

public final class TranslateCallbackDispatcher implements Runnable {
    public final int mode;
    public final RtAsrTranslateLLM.ITSCallbacksImpl owner;
    public final HashMap map;

    public TranslateCallbackDispatcher(RtAsrTranslateLLM.ITSCallbacksImpl owner, HashMap map, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.map = map;
    }

    @Override
    public final void run() {
        HashMap map = this.map;
        RtAsrTranslateLLM.ITSCallbacksImpl owner = this.owner;
        switch (this.mode) {
            case 0:
                RtAsrTranslateLLM.ITSCallbacksImpl.dispatchError(owner, map);
                return;
            default:
                RtAsrTranslateLLM.ITSCallbacksImpl.dispatchResult(owner, map);
                return;
        }
    }
}
