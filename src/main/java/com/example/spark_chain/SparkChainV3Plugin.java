package com.example.spark_chain;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.example.spark_chain.v3.asr.AsrHandler;
import com.example.spark_chain.v3.core.AsrHostApi;
import com.example.spark_chain.v3.core.RtAsrHostApi;
import com.example.spark_chain.v3.core.TranslateHostApi;
import com.example.spark_chain.v3.core.TtsHostApi;
import com.example.spark_chain.v3.rtasr.RtAsrHandler;
import com.example.spark_chain.v3.translate.TranslateHandler;
import com.example.spark_chain.v3.tts.TtsHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * The Pigeon (v3) APIs: each handler runs its SDK work on one shared worker thread and answers
 * Flutter on the main thread.
 */
public class SparkChainV3Plugin implements FlutterPlugin {
    private HandlerThread workerThread;
    private AsrHandler asrHandler;
    private RtAsrHandler rtAsrHandler;
    private TtsHandler ttsHandler;
    private TranslateHandler translateHandler;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        BinaryMessenger messenger = binding.getBinaryMessenger();

        workerThread = new HandlerThread("SparkChainV3WorkerThread");
        workerThread.start();
        Handler workerHandler = new Handler(workerThread.getLooper());
        Handler mainHandler = new Handler(Looper.getMainLooper());

        asrHandler = new AsrHandler(context, workerHandler, mainHandler, messenger);
        AsrHostApi.setUp(messenger, asrHandler);
        rtAsrHandler = new RtAsrHandler(context, workerHandler, mainHandler, messenger);
        RtAsrHostApi.setUp(messenger, rtAsrHandler);
        ttsHandler = new TtsHandler(context, workerHandler, mainHandler, messenger);
        TtsHostApi.setUp(messenger, ttsHandler);
        translateHandler = new TranslateHandler(context, workerHandler, mainHandler, messenger);
        TranslateHostApi.setUp(messenger, translateHandler);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        AsrHostApi.setUp(messenger, null);
        RtAsrHostApi.setUp(messenger, null);
        TtsHostApi.setUp(messenger, null);
        TranslateHostApi.setUp(messenger, null);

        asrHandler.cleanup();
        rtAsrHandler.cleanup();
        ttsHandler.cleanup();
        translateHandler.cleanup();

        // quitSafely lets the work the cleanups posted run first.
        workerThread.quitSafely();
        workerThread = null;
    }
}
