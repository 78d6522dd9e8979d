/*
 * A single processor per class loader denoises 16-bit audio on a worker HandlerThread. init
 * fetches the SeManager and starts the thread. processAudio posts a copy of each buffer as a
 * DenoiseTask, or hands the data straight back when disabled or not initialized. On the worker,
 * DenoiseHandler runs processAudioWithOverlap, which joins leftover bytes with new input, cuts
 * 512-byte chunks, pairs each with the previous chunk into a 1024-byte block, widens samples for
 * SEEngine.writeAudio and collects 512 bytes per chunk. Outcomes are posted to the main looper.
 * previousChunk and buffer carry state between calls until reset or release.
 */
package com.example.spark_chain.rtasr_llm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import denoise.SeManager;
import denoise.SeManagerHolder;

import com.iflytek.iflyse.SEEngine;

/**
 * 单例模式的音频降噪处理器
 * 使用带缓冲机制的重叠降噪方案，适用于各种长度的音频数据
 * 使用HandlerThread在工作线程上进行降噪处理
 */
public class AudioDenoiseProcessor {
    private static final String TAG = "AudioDenoiseProcessor";

    // 单例实例
    private static AudioDenoiseProcessor sInstance;

    // 配置
    private SeManager seManager;
    /**
     * False by default, so processAudio passes audio through until setEnabled(true).
     */
    private boolean isEnabled = false;

    // 处理参数
    private static final int CHUNK_SIZE = 512;  // 标准块大小：512字节（256采样点）

    // 缓存上一个块用于重叠处理
    private byte[] previousChunk = null;

    // 用于处理不完整块的缓冲区
    private byte[] buffer = null;

    // 使用HandlerThread处理在工作线程上
    private HandlerThread denoiseHandlerThread;
    /**
     * Null before init and after release; processAudio then passes audio through.
     */
    private Handler denoiseHandler;
    /**
     * The only message code DenoiseHandler acts on.
     */
    private static final int MSG_DENOISE = 1;

    // 回调接口
    public interface OnDenoiseCallback {
        /**
         * The data may be empty when too few bytes have built up to fill a chunk.
         */
        void onDenoiseComplete(byte[] denoisedData);
        void onDenoiseError(byte[] originalData);
    }

    /**
     * Holds the callback from the latest processAudio call; queued tasks report to whichever
     * callback is current when they run.
     */
    private OnDenoiseCallback callback;

    // 降噪任务数据类
    public static class DenoiseTask {
        /**
         * Holds a clone of the caller's array, so the caller may reuse its buffer once
         * processAudio returns.
         */
        byte[] data;
    }

    /**
     * 私有构造函数，通过 getInstance() 获取实例
     */
    private AudioDenoiseProcessor() {
        // 私有构造函数
    }

    /**
     * 获取单例实例
     */
    public static synchronized AudioDenoiseProcessor getInstance() {
        // Synchronized lazy creation, so concurrent first calls still share one instance.
        if (sInstance == null) {
            sInstance = new AudioDenoiseProcessor();
        }
        return sInstance;
    }

    /**
     * 初始化降噪处理器
     */
    public void init() {
        // seManager is re-read on every init, but the worker thread is only created when none
        // exists, that is, on the first init or after release.
        seManager = SeManagerHolder.instance;
        if (denoiseHandlerThread == null) {
            denoiseHandlerThread = new HandlerThread("AudioDenoiseWorker");
            denoiseHandlerThread.start();
            denoiseHandler = new DenoiseHandler(denoiseHandlerThread.getLooper(), this);
        }
    }

    /**
     * 设置是否启用降噪
     */
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    /**
     * 检查降噪是否启用
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * These static accessors let the handler and dispatcher classes in this package reach private
     * state and run the callbacks.
     */
    public static SeManager getSeManager(AudioDenoiseProcessor processor) {
        return processor.seManager;
    }

    public static OnDenoiseCallback getCallback(AudioDenoiseProcessor processor) {
        return processor.callback;
    }

    public static void processWithOverlap(AudioDenoiseProcessor processor, byte[] input, OnDenoiseCallback callback) {
        processor.processAudioWithOverlap(input, callback);
    }

    public static void completeWithData(OnDenoiseCallback callback, byte[] data) {
        callback.onDenoiseComplete(data);
    }

    /**
     * Both this and notifyEmptyResult deliver a new zero-length array through onDenoiseComplete.
     */
    public static void notifyEmptyComplete(OnDenoiseCallback callback) {
        callback.onDenoiseComplete(new byte[0]);
    }

    public static void notifyEmptyResult(OnDenoiseCallback callback) {
        callback.onDenoiseComplete(new byte[0]);
    }

    /**
     * 处理音频数据
     * @param audioData 输入的音频数据
     * @param callback 回调
     */
    public void processAudio(byte[] audioData, final OnDenoiseCallback callback) {
        // Pass-through returns the caller's own array on the caller's thread, with no copy and no
        // buffering.
        if (!isEnabled || denoiseHandler == null || seManager == null) {
            if (callback != null) {
                callback.onDenoiseComplete(audioData);
            }
            return;
        }

        // Stored before posting, because the handler reads the callback when the task runs.
        this.callback = callback;
        DenoiseTask task = new DenoiseTask();
        // audioData must be non-null on this path because it is cloned.
        task.data = audioData.clone();
        Message msg = denoiseHandler.obtainMessage(MSG_DENOISE, task);
        denoiseHandler.sendMessage(msg);
    }

    /**
     * 使用重叠技术和缓冲机制处理音频数据
     * 1. 先将上一次的缓冲数据与新数据合并
     * 2. 按固定大小块切分处理
     * 3. 将不足一块的数据保存到缓冲区
     */
    private synchronized void processAudioWithOverlap(byte[] input, OnDenoiseCallback callback) {
        // 合并缓冲区和新数据
        byte[] dataToProcess;
        // Synchronized with reset and release so their state changes cannot interleave with a run
        // over buffer and previousChunk.
        if (buffer != null && buffer.length > 0) {
            // E.g. 300 buffered bytes plus 1000 new bytes give 1300 bytes to process.
            dataToProcess = new byte[buffer.length + input.length];
            System.arraycopy(buffer, 0, dataToProcess, 0, buffer.length);
            System.arraycopy(input, 0, dataToProcess, buffer.length, input.length);
            buffer = null;  // 清空缓冲区
        } else {
            dataToProcess = input;
        }

        // 计算可以处理的完整块数量
        int numChunks = dataToProcess.length / CHUNK_SIZE;
        // For 1300 bytes: 2 chunks and 276 remaining bytes, which are kept in buffer for the next
        // call.
        int remainingBytes = dataToProcess.length % CHUNK_SIZE;

        // 如果有剩余数据不足一个块，保存到缓冲区
        if (remainingBytes > 0) {
            buffer = new byte[remainingBytes];
            System.arraycopy(dataToProcess, numChunks * CHUNK_SIZE, buffer, 0, remainingBytes);
        }

        // 如果没有完整的块可以处理，回调空结果后返回
        if (numChunks == 0) {
            // With fewer than 512 bytes nothing is denoised; the bytes wait in buffer and a
            // DenoiseCallbackRunnable with 0 goes to the main looper.
            new Handler(Looper.getMainLooper()).post(new DenoiseCallbackRunnable(callback, 0));
            return;
        }

        // 准备结果缓冲区
        byte[] resultBuffer = new byte[numChunks * CHUNK_SIZE];
        int resultOffset = 0;

        // 处理每个块
        for (int i = 0; i < numChunks; i++) {
            // 从数据中提取单个块
            byte[] currentChunk = new byte[CHUNK_SIZE];
            System.arraycopy(dataToProcess, i * CHUNK_SIZE, currentChunk, 0, CHUNK_SIZE);

            // 准备用于降噪的数据块（带重叠）
            byte[] blockToDenoise;

            // The block is the previous chunk followed by the current one; after reset or release
            // the first chunk is paired with itself.
            if (previousChunk != null) {
                // 除第一块外，使用前一块作为重叠部分
                blockToDenoise = new byte[CHUNK_SIZE * 2];

                // 复制前一块作为重叠部分
                System.arraycopy(previousChunk, 0, blockToDenoise, 0, CHUNK_SIZE);

                // 复制当前块作为主要内容
                System.arraycopy(currentChunk, 0, blockToDenoise, CHUNK_SIZE, CHUNK_SIZE);
            } else {
                // 第一块没有前置重叠，使用当前块复制一份作为重叠部分
                blockToDenoise = new byte[CHUNK_SIZE * 2];
                System.arraycopy(currentChunk, 0, blockToDenoise, CHUNK_SIZE, CHUNK_SIZE);
                System.arraycopy(currentChunk, 0, blockToDenoise, 0, CHUNK_SIZE);
            }

            // 执行单块降噪：每个16位采样扩展为4字节，高两字节补0
            byte[] expandedData = new byte[blockToDenoise.length * 2];
            int writeIndex = 0;
            // A 1024-byte block holds 512 samples, so this loop writes 2048 bytes: each sample's
            // two bytes in order, then two zero bytes.
            for (int j = 0; j < blockToDenoise.length/2; j++) {
                expandedData[writeIndex++] = blockToDenoise[j * 2];
                expandedData[writeIndex++] = blockToDenoise[j * 2 + 1];
                expandedData[writeIndex++] = 0;
                expandedData[writeIndex++] = 0;
            }
            // Only the first CHUNK_SIZE bytes of the returned array are copied into the result.
            byte[] denoisedBlock = SEEngine.writeAudio(expandedData);

            // 处理降噪后的数据
            if (denoisedBlock != null && denoisedBlock.length >= CHUNK_SIZE) {
                // 如果有足够的返回数据，使用降噪结果
                System.arraycopy(denoisedBlock, 0, resultBuffer, resultOffset, CHUNK_SIZE);
            } else {
                // 如果降噪失败或返回数据不足，使用原始当前块
                System.arraycopy(currentChunk, 0, resultBuffer, resultOffset, CHUNK_SIZE);
            }

            // Advances by 512 on both paths, so the result always covers every whole chunk, e.g.
            // 1024 bytes for 2 chunks.
            resultOffset += CHUNK_SIZE;

            // 更新前一个块引用
            previousChunk = currentChunk.clone();
        }

        // 准备最终结果
        byte[] finalResult = new byte[resultOffset];
        // Copies the collected bytes into an array sized to resultOffset.
        System.arraycopy(resultBuffer, 0, finalResult, 0, resultOffset);

        // 在主线程中返回结果
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (resultOffset > 0) {
            // Results go to the callback passed with this task, posted on the main looper, so
            // consumers run on the main thread.
            mainHandler.post(new CallbackDispatcher(1, callback, finalResult));
        } else {
            mainHandler.post(new DenoiseCallbackRunnable(callback, 1));
        }
    }

    /**
     * 释放资源
     */
    public synchronized void release() {
        if (denoiseHandler != null) {
            // Clears queued tasks so none of them reaches a callback after release.
            denoiseHandler.removeCallbacksAndMessages(null);
            denoiseHandler = null;
        }
        if (denoiseHandlerThread != null) {
            try {
                denoiseHandlerThread.quitSafely();
                // Waits at most one second. If interrupted, the interrupt is kept and the reference
                // still dropped, so a later init() starts a new thread.
                denoiseHandlerThread.join(1000);
                denoiseHandlerThread = null;
            } catch (InterruptedException e) {
                denoiseHandlerThread = null;
                Thread.currentThread().interrupt();
            }
        }
        // Clearing state means the next init starts with no overlap; a null seManager makes
        // processAudio pass audio through until init runs.
        previousChunk = null;
        buffer = null;
        seManager = null;
        callback = null;
    }

    /**
     * 重置降噪状态
     */
    public synchronized void reset() {
        // Clears only the overlap and partial bytes; the thread, callback and enabled flag stay as
        // they are.
        previousChunk = null;
        buffer = null;
    }

    /**
     * denoiseHandler 的实现：在工作线程上执行降噪任务
     */
    static class DenoiseHandler extends Handler {
        /**
         * The processor whose state handleMessage reads through the static accessors.
         */
        final AudioDenoiseProcessor owner;

        public DenoiseHandler(Looper looper, AudioDenoiseProcessor owner) {
            super(looper);
            this.owner = owner;
        }

        public static void reportDenoiseError(DenoiseHandler handler, AudioDenoiseProcessor.DenoiseTask task) {
            // Hands the task's copied input to onDenoiseError of the processor's current callback.
            AudioDenoiseProcessor.getCallback(handler.owner).onDenoiseError(task.data);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DENOISE) {
                AudioDenoiseProcessor.DenoiseTask task = (AudioDenoiseProcessor.DenoiseTask) msg.obj;
                // After release, seManager and callback are null, so remaining tasks are dropped
                // without any callback.
                if (task == null || AudioDenoiseProcessor.getSeManager(this.owner) == null
                        || AudioDenoiseProcessor.getCallback(this.owner) == null) return;
                try {
                    AudioDenoiseProcessor.processWithOverlap(this.owner, task.data, AudioDenoiseProcessor.getCallback(this.owner));
                } catch (Exception e) {
                    // On an exception, a CallbackDispatcher with 0, this handler and the task is
                    // posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new CallbackDispatcher(0, this, task));
                }
            }
        }
    }
}
