/*
 * Runs, on the thread it is posted to, a denoise write-error report for
 * RtAsrTranslateLLM.DenoiseCallbackImpl: mode 0 calls dispatchDenoiseComplete and any other mode
 * calls dispatchDenoiseError. The owner posts mode 0 from onDenoiseComplete and mode 1 from
 * onDenoiseError, and both paths send the map to Flutter as onRtAsrError.
 */
package com.example.spark_chain.rtasr_llm;

import java.util.HashMap;

public final class DenoiseCallbackDispatcher implements Runnable {
    public final int mode;
    public final RtAsrTranslateLLM.DenoiseCallbackImpl owner;
    public final HashMap map;

    public DenoiseCallbackDispatcher(RtAsrTranslateLLM.DenoiseCallbackImpl owner, HashMap map, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.map = map;
    }

    @Override
    public final void run() {
        HashMap map = this.map;
        RtAsrTranslateLLM.DenoiseCallbackImpl owner = this.owner;
        switch (this.mode) {
            case 0:
                RtAsrTranslateLLM.DenoiseCallbackImpl.dispatchDenoiseComplete(owner, map);
                return;
            default:
                RtAsrTranslateLLM.DenoiseCallbackImpl.dispatchDenoiseError(owner, map);
                return;
        }
    }
}
