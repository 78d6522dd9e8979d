/*
 * Posted by RtAsrTranslateLLM.RtAsrCallbacksImpl to the main-looper handler so the Flutter call
 * runs there: mode 0 goes to dispatchError, which sends onRtAsrError, and any other mode to
 * dispatchResult, which sends onRtAsrResult. onError posts mode 0 and onResult posts mode 1.
 */
package com.example.spark_chain.rtasr_llm;

import java.util.HashMap;

public final class RtAsrTranslateDispatcher implements Runnable {
    public final int mode;
    public final RtAsrTranslateLLM.RtAsrCallbacksImpl owner;
    public final HashMap map;

    public RtAsrTranslateDispatcher(RtAsrTranslateLLM.RtAsrCallbacksImpl owner, HashMap map, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.map = map;
    }

    @Override
    public final void run() {
        HashMap map = this.map;
        RtAsrTranslateLLM.RtAsrCallbacksImpl owner = this.owner;
        switch (this.mode) {
            case 0:
                RtAsrTranslateLLM.RtAsrCallbacksImpl.dispatchError(owner, map);
                return;
            default:
                RtAsrTranslateLLM.RtAsrCallbacksImpl.dispatchResult(owner, map);
                return;
        }
    }
}
