package com.example.spark_chain.rtasr_llm;

import java.util.HashMap;

/**
 * Runs on whatever handler it is posted to. Mode 0 delivers the map as an error, and any other
 * value delivers it as a result.
 */
public final class RtAsrLlmDispatcher implements Runnable {
    public final int mode;
    public final RtAsrLLM$1 owner;
    public final HashMap map;

    public RtAsrLlmDispatcher(RtAsrLLM$1 owner, HashMap map, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.map = map;
    }

    @Override
    public final void run() {
        HashMap map = this.map;
        RtAsrLLM$1 owner = this.owner;
        switch (this.mode) {
            case 0:
                RtAsrLLM$1.dispatchError(owner, map);
                return;
            default:
                RtAsrLLM$1.dispatchResult(owner, map);
                return;
        }
    }
}
