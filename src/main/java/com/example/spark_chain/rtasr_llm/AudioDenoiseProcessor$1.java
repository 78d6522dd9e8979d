package com.example.spark_chain.rtasr_llm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * denoiseHandler 的实现：在工作线程上执行降噪任务
 */
class AudioDenoiseProcessor$1 extends Handler {
    final AudioDenoiseProcessor owner;

    public AudioDenoiseProcessor$1(Looper looper, AudioDenoiseProcessor owner) {
        super(looper);
        this.owner = owner;
    }

    public static void reportDenoiseError(AudioDenoiseProcessor$1 handler, AudioDenoiseProcessor.DenoiseTask task) {
        AudioDenoiseProcessor.getCallback(handler.owner).onDenoiseError(task.data);
    }

    @Override
    public void handleMessage(Message msg) {
        // 1 is MSG_DENOISE.
        if (msg.what == 1) {
            AudioDenoiseProcessor.DenoiseTask task = (AudioDenoiseProcessor.DenoiseTask) msg.obj;
            // Tasks that run after release has cleared seManager or callback are
            // dropped without any callback.
            if (task == null || AudioDenoiseProcessor.getSeManager(this.owner) == null
                    || AudioDenoiseProcessor.getCallback(this.owner) == null) return;
            try {
                AudioDenoiseProcessor.processWithOverlap(this.owner, task.data, AudioDenoiseProcessor.getCallback(this.owner));
            } catch (Exception e) {
                // On failure the cloned input for this task is handed back on the main
                // thread. Any leftover bytes already moved into buffer stay there.
                new Handler(Looper.getMainLooper()).post(new CallbackDispatcher(0, this, task));
            }
        }
    }
}
