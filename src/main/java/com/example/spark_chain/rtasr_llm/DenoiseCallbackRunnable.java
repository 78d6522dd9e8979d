/*
 * Wraps a call to AudioDenoiseProcessor for one OnDenoiseCallback so it can be posted as a
 * Runnable: mode 0 runs notifyEmptyComplete and every other mode runs notifyEmptyResult, each
 * given the stored callback.
 */
package com.example.spark_chain.rtasr_llm;

public final class DenoiseCallbackRunnable implements Runnable {
    public final int mode;
    public final AudioDenoiseProcessor.OnDenoiseCallback callback;

    public DenoiseCallbackRunnable(AudioDenoiseProcessor.OnDenoiseCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AudioDenoiseProcessor.notifyEmptyComplete(this.callback);
                return;
            default:
                AudioDenoiseProcessor.notifyEmptyResult(this.callback);
                return;
        }
    }
}
