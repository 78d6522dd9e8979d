/*
 * Carries a result or error map for RtAsrLLM.RtAsrCallbacksImpl across a thread hop as a Runnable:
 * mode 0 passes the map to dispatchError and any other mode to dispatchResult, using the owner and
 * map fixed at construction.
 */
package com.example.spark_chain.rtasr_llm;

import java.util.HashMap;

public final class RtAsrLlmDispatcher implements Runnable {
    public final int mode;
    public final RtAsrLLM.RtAsrCallbacksImpl owner;
    public final HashMap map;

    public RtAsrLlmDispatcher(RtAsrLLM.RtAsrCallbacksImpl owner, HashMap map, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.map = map;
    }

    @Override
    public final void run() {
        HashMap map = this.map;
        RtAsrLLM.RtAsrCallbacksImpl owner = this.owner;
        switch (this.mode) {
            case 0:
                RtAsrLLM.RtAsrCallbacksImpl.dispatchError(owner, map);
                return;
            default:
                RtAsrLLM.RtAsrCallbacksImpl.dispatchResult(owner, map);
                return;
        }
    }
}
