/*
 * Connects the Flutter "spark_chain" method channel to speech recognition, translation,
 * text-to-speech and real-time recognition sessions built on the SparkChain SDK. onMethodCall
 * matches each call by name. Except for the platform-version query and unknown names, it posts the
 * work to one background HandlerThread, so calls run one at a time in arrival order. Each task's
 * outcome is posted back to the main looper and sent as the Flutter reply. Session objects are
 * kept in fields and reused, and the start calls create them when needed. SDK initialisation state
 * and the denoise result are static, so every plugin instance shares them under one lock.
 */
package com.example.spark_chain;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.example.spark_chain.asr.ASRMode;
import com.example.spark_chain.itrans.Translate;
import com.example.spark_chain.rtasr.RtAsr;
import com.example.spark_chain.rtasr_llm.RtAsrLLM;
import com.example.spark_chain.rtasr_llm.RtAsrTranslateLLM;
import com.example.spark_chain.tts.TTS;
import com.iflytek.iflyse.SEEngine;
import com.iflytek.sparkchain.core.SparkChain;
import com.iflytek.sparkchain.core.SparkChainConfig;
import com.iflytek.sparkchain.core.its.TransType;
import com.pelvolin.voice.Engine;

import denoise.ApiReplyCallback;
import denoise.SeManager;
import denoise.SeManagerHolder;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.concurrent.Callable;

public class SparkChainPlugin implements FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    /**
     * Application context from the binding, used by SDK initialisation for the SDK itself, its log
     * directory and the denoise engine.
     */
    private Context mContex;
    private ASRMode asrMode = null;
    private Translate translate = null;
    private TTS mTTS;
    private RtAsr mRtAsr;
    private RtAsrLLM mRtAsrLLM;
    private RtAsrTranslateLLM  mRtAsrTranslateLLM;
    private String TAG = SparkChainPlugin.class.getName();
    /**
     * lastFrom and lastTo hold the language pair of the current translate instance; both start
     * empty, so the first translateStart with non-empty languages always builds a new instance.
     */
    private String lastTo = "";
    private String lastFrom = "";

    // 音频降噪预初始化结果
    private static int denoiseInitResult = -1;
    // SDK 初始化状态跟踪 - 防止重复初始化
    private static boolean isSDKInitialized = false;
    /**
     * Guards isSDKInitialized and the denoise setup across init and uninit. The flag is static and
     * each plugin instance has its own worker thread, so two engines could otherwise run init at
     * the same time.
     */
    private static final Object sdkInitLock = new Object();
    
    // 后台任务处理
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Handler mainHandler;

    /**
     * A second channel handler attached to the same binding; its attach and detach follow this
     * plugin's.
     */
    private SparkChainV3Plugin v3Plugin;


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Calls arrive on the main thread, which is busy running this method, so the worker
        // created below exists before the first dispatch even though the handler is registered
        // first.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "spark_chain");
        channel.setMethodCallHandler(this);
        mContex = flutterPluginBinding.getApplicationContext();
        
        // 初始化后台处理线程
        initHandlers();
        v3Plugin = new SparkChainV3Plugin();
        v3Plugin.onAttachedToEngine(flutterPluginBinding);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // The replies for posted work come from the task wrappers, not from this method. The catch
        // below only sees exceptions raised while dispatching, and those are printed rather than
        // sent back.
        try {
            switch (call.method) {
                case "getPlatformVersion":
                    result.success("Android " + android.os.Build.VERSION.RELEASE);
                    break;

                case "initSDK":
                    // The uid argument becomes the SDK user id and is also handed to the denoise
                    // engine setup.
                    SDKInit(result, call.<String>argument("uid"));
                    break;

                case "unInitSDK":
                    unInitSDK(result);
                    break;

                case "asrInit":
                    executeAsyncTask(this::initAsrInternal, result);
                    break;

                case "asrStart":
                    executeAsyncTask(() -> startAsrInternal(call), result);
                    break;

                case "asrWrite":
                    executeAsyncTask(() -> writeAsrInternal(call), result);
                    break;

                case "asrCommit":
                    executeAsyncTask(this::commitAsrInternal, result);
                    break;

                case "asrStop":
                    executeAsyncTask(this::stopAsrInternal, result);
                    break;

                case "translateInit":
                    executeAsyncTask(this::initTranslateInternal, result);
                    break;

                case "translateStart":
                    executeAsyncTask(() -> startTranslateInternal(call), result);
                    break;

                case "ttsStart":
                    // Takes the value-returning path so the caller receives the TTS session id
                    // instead of the fixed 0.
                    executeAsyncTaskWithResult(() -> runTtsStartInternal(call), result);
                    break;

                case "ttsStop":
                    executeAsyncTask(this::stopTtsInternal, result);
                    break;

                case "rtAsrStart":
                    executeAsyncTask(() -> startRtAsrInternal(call), result);
                    break;

                case "rtAsrWrite":
                    executeAsyncTask(() -> writeRtAsrInternal(call), result);
                    break;

                case "rtAsrCommit":
                    executeAsyncTask(() -> commitRtAsrInternal(call), result);
                    break;

                case "rtAsrStop":
                    executeAsyncTask(() -> stopRtAsrInternal(call), result);
                    break;

                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void SDKInit(final Result result, final String callId) {
        executeAsyncTaskWithResult(() -> doInitSdk(callId), result);
    }

    private void initAsrInternal() {
        // Creating only when null keeps one ASR instance for the plugin's lifetime, so repeated
        // asrInit calls do nothing.
        if (asrMode == null) {
            asrMode = new ASRMode();
            asrMode.initASR(channel);
        }
    }

    private void startAsrInternal(MethodCall call) {
        // asrStart also works without a prior asrInit by creating the instance here.
        if (asrMode == null) {
            asrMode = new ASRMode();
            asrMode.initASR(channel);
        }
        String lan = call.<String>argument("lan");
        String aue = call.<String>argument("aue");
        // eos is unboxed to int, so a missing argument throws and the caller gets an ASYNC_ERROR
        // reply.
        int eos = call.<Integer>argument("eos");
        String accent = call.<String>argument("accent");
        // An empty or missing accent falls back to mandarin.
        if (TextUtils.isEmpty(accent)) {
            accent = "mandarin";
        }

        asrMode.startAsr(channel, lan, aue, eos,accent);
    }

    private void writeAsrInternal(MethodCall call) {
        // write, commit and stop use asrMode directly, so before asrInit or asrStart they throw
        // and are reported as ASYNC_ERROR. The data must arrive as a byte array, which is what a
        // Dart Uint8List becomes.
        Object data = call.<Object>argument("data");
        asrMode.write((byte[]) data);
    }

    private void commitAsrInternal() {
        asrMode.commitAsr();
    }

    private void stopAsrInternal() {
        asrMode.stopAsr();
    }

    private void initTranslateInternal() {
        if (null == translate) {
            translate = new Translate();
            // lastFrom and lastTo stay empty here, so the first translateStart replaces this
            // instance unless both of its languages are empty strings.
            translate.init(TransType.ITRANS);
        }
    }

    private void startTranslateInternal(MethodCall call) {
        String from = call.<String>argument("from");
        String to = call.<String>argument("to");
        // A new Translate is built whenever the pair differs from the stored one or none exists,
        // and the engine type follows the pair. For example, en to ja selects NIUTRANS; a
        // following en to cn differs from the stored pair and rebuilds with ITRANS because one
        // side is cn.
        if (!lastFrom.equals(from) || !lastTo.equals(to)
                || null == translate) {
            lastFrom = call.<String>argument("from");
            lastTo = call.<String>argument("to");
            translate = new Translate();
            if ("cn".equals(from) || "cn".equals(to)) {
                translate.init(TransType.ITRANS);
            } else {
                translate.init(TransType.NIUTRANS);
            }
        }

        String text = call.<String>argument("data");
        String userInfo = call.<String>argument("userinfo");
        translate.start(channel, from, to, text, userInfo);
    }

    private Object runTtsStartInternal(final MethodCall call) throws Exception {
        if (mTTS == null) {
            mTTS = new TTS();
        }
        // Any running synthesis is stopped before the new one starts, so a second ttsStart
        // interrupts the first.
        mTTS.stop();

        int id = mTTS.start(channel,
                call.<String>argument("vcn"),
                call.<String>argument("aue"),
                call.<Integer>argument("pitch"),
                call.<Integer>argument("speed"),
                call.<Integer>argument("volume"),
                call.<String>argument("text"),
                call.<String>argument("tag"),
                call.<Integer>argument("decode")
        );
        // The id from TTS.start becomes the success value of the Flutter reply.
        return id;
    }

    private void stopTtsInternal() {
        // Before any ttsStart there is nothing to stop, and the call still replies 0.
        if (mTTS != null) {
            mTTS.stop();
        }
    }

    /**
     * Each start stops the previous instance of its kind, creates a fresh one and stops the other
     * real-time mode, so only one session runs at once. Any type other than "autoRtAsr", including
     * null, selects the translate variant, and write, commit and stop follow the same rule.
     */
    private void startRtAsrInternal(MethodCall call) {
        String type = call.<String>argument("type");
        if ("autoRtAsr".equals(type)) {
            if (null != mRtAsrLLM) {
                mRtAsrLLM.stop();
            }
            mRtAsrLLM = new RtAsrLLM();
            mRtAsrLLM.initRtAsr();
            if (null != mRtAsrTranslateLLM) {
                mRtAsrTranslateLLM.stop();
            }
            mRtAsrLLM.start(channel,
                    call.<String>argument("from"),
                    call.<String>argument("to"),
                    call.<String>argument("aue"));
        } else {
            if (null != mRtAsrTranslateLLM) {
                mRtAsrTranslateLLM.stop();
            }
            mRtAsrTranslateLLM = new RtAsrTranslateLLM();
            mRtAsrTranslateLLM.initRtAsr();
            if (null != mRtAsrLLM) {
                mRtAsrLLM.stop();
            }
            mRtAsrTranslateLLM.start(channel,
                    call.<String>argument("from"),
                    call.<String>argument("to"),
                    call.<String>argument("aue"));
        }
    }

    private void writeRtAsrInternal(MethodCall call) {
        // If the matching session was never started, the data is dropped and the caller still gets
        // success 0.
        boolean isAutoVoice = false;
        String type = call.<String>argument("type");
        if ("autoRtAsr".equals(type)) {
            isAutoVoice = true;
        }
        byte[] data = (byte[]) call.<Object>argument("data");
        if (isAutoVoice) {
            if (null != mRtAsrLLM) {
                mRtAsrLLM.write(data);
            }
        } else {
            if (null != mRtAsrTranslateLLM) {
                mRtAsrTranslateLLM.write(data);
            }
        }
    }

    /**
     * Commit and stop below likewise do nothing yet reply 0 when the matching session was never
     * started.
     */
    private void commitRtAsrInternal(MethodCall call) {
        String type = call.<String>argument("type");
        if ("autoRtAsr".equals(type)) {
            if (null != mRtAsrLLM) {
                mRtAsrLLM.commit();
            }
        } else {
            if (null != mRtAsrTranslateLLM) {
                mRtAsrTranslateLLM.commit();
            }
        }
    }

    private void stopRtAsrInternal(MethodCall call) {
        String type = call.<String>argument("type");
        if ("autoRtAsr".equals(type)) {
            if (null != mRtAsrLLM) {
                mRtAsrLLM.stop();
            }
        } else {
            if (null != mRtAsrTranslateLLM) {
                mRtAsrTranslateLLM.stop();
            }
        }
    }

    /**
     * Returns 0 when the SDK is already up or init succeeds, and -1 when SparkChain init returns
     * non-zero, so the SDK's own error code does not reach Flutter.
     */
    private Object doInitSdk(String callId) throws Exception {
        synchronized (sdkInitLock) {
            // 检查是否已经初始化过 SDK
            if (isSDKInitialized) {
                return 0;
            } else {
                int result = -1;
                // Logs go to a SparkChain folder under the app's external files directory.
                SparkChainConfig config = SparkChainConfig.builder();
                config.appID("YOUR_APP_ID")
                        .apiKey("YOUR_API_KEY")
                        .apiSecret("YOUR_API_SECRET")
                        .uid(callId)
                        .logPath(mContex.getExternalFilesDir(null).getAbsolutePath() + "/SparkChain")
                        .logLevel(0);

                //返回0表示初始化成功
                result = SparkChain.getInst().init(mContex, config);
                if (result == 0) {
                    isSDKInitialized = true;
                }
                // Denoise setup runs only after a successful SDK init, and its outcome does not
                // change the 0 returned here.
                if (isSDKInitialized) {
                    // 音频降噪预初始化
                    Engine.create(16000, 1);
                    // A failure while starting denoise setup resets its result to -1 without
                    // failing the SDK init.
                    try {
                        SeManager seManager = SeManagerHolder.instance;
                        Context context = mContex;
                        // The engine reports its authorisation code later through this callback,
                        // which stores it in the static denoiseInitResult for getDenoiseInitResult
                        // to read.
                        ApiReplyCallback callback = new ApiReplyCallback() {
                            @Override
                            public void onAuthResult(int i) {
                                setDenoiseInitResult(i);
                            }
                        };
                        // 仅在未进行中时启动降噪初始化线程
                        if (!seManager.initializing) {
                            // Setting the flag before starting the thread stops a repeated init
                            // from launching another setup thread while the flag stays set.
                            seManager.initializing = true;
                            // initEngine runs on its own thread, so the worker returns without
                            // waiting for it and later channel calls are not held behind it.
                            new Thread(() -> seManager.initEngine(context, callId, callback)).start();
                        }
                    } catch (Exception e) {
                        // 音频降噪预初始化失败
                        denoiseInitResult = -1;
                    }
                    return 0;
                }
                return -1;
            }
        }
    }

    private void runAsyncTaskInternal(final Runnable task, final Result result) {
        // Runs on the worker thread. The reply is posted to the main looper because Flutter
        // results must be sent on the platform thread, and success always carries 0.
        try {
            task.run();
            mainHandler.post(() -> replySuccessInternal(result));
        } catch (final Exception e) {
            mainHandler.post(() -> replyErrorInternal(result, e));
        }
    }

    private void runAsyncTaskWithResultInternal(final Callable task, final Result result) {
        try {
            // The callable's return value becomes the reply; any exception becomes ASYNC_ERROR
            // carrying its message.
            final Object finalResult = task.call();
            mainHandler.post(() -> replyValueInternal(result, finalResult));
        } catch (final Exception e) {
            mainHandler.post(() -> replyAsyncErrorInternal(result, e));
        }
    }

    private Object unInitSdkInternal() throws Exception {
        synchronized (sdkInitLock) {
            // 检查是否已经初始化过 SDK
            if (isSDKInitialized) {
                // Returns 0 after tearing down, and -1 when nothing was initialised.
                SparkChain.getInst().unInit();
                isSDKInitialized = false;
                SeManager seManager = SeManagerHolder.instance;
                // Teardown skips SEEngine.destroy while denoise setup is flagged as in progress.
                if (!seManager.initializing) {
                    SEEngine.destroy();
                }
                // Resetting to -1 makes getDenoiseInitResult report no result until the next
                // init's callback arrives.
                denoiseInitResult = -1;
                return 0;
            } else {
                return -1;
            }
        }
    }

    private void unInitSDK(final Result result) {
        executeAsyncTaskWithResult(this::unInitSdkInternal, result);
    }

    // 设置音频降噪预初始化结果
    public static void setDenoiseInitResult(int result) {
        // Called from the denoise callback, so the value can change at any point relative to the
        // channel calls.
        denoiseInitResult = result;
    }

    public static int getDenoiseInitResult() {
        return denoiseInitResult;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Unregistering first stops new calls from arriving before the worker is torn down.
        channel.setMethodCallHandler(null);
        
        // 清理后台处理线程
        cleanupHandlers();

        if (v3Plugin != null) {
            v3Plugin.onDetachedFromEngine(binding);
            v3Plugin = null;
        }
    }
    
    private void initHandlers() {
        workerThread = new HandlerThread("SparkChainWorkerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Pending tasks are removed first. The worker is then quit and joined, so a task already
     * running finishes while mainHandler still exists, and the main handler is cleared last.
     */
    private void cleanupHandlers() {
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler = null;
        }
        
        if (workerThread != null) {
            workerThread.quitSafely();
            try {
                workerThread.join();
            } catch (InterruptedException e) {
                // Ignore interruption
            }
            workerThread = null;
        }
        
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }
    }
    
    private void executeAsyncTask(final Runnable task, final Result result) {
        // All posts go to one worker looper, so tasks never overlap and keep the order in which
        // the calls arrived.
        workerHandler.post(() -> runAsyncTaskInternal(task, result));
    }
    
    private void executeAsyncTaskWithResult(final Callable<Object> task, final Result result) {
        workerHandler.post(() -> runAsyncTaskWithResultInternal(task, result));
    }

    private static void replyErrorInternal(final Result result, final Exception exception) {
        // Both error helpers send the code ASYNC_ERROR with the exception message and no details.
        result.error("ASYNC_ERROR", exception.getMessage(), null);
    }

    private static void replyAsyncErrorInternal(final Result result, final Exception e) {
        result.error("ASYNC_ERROR", e.getMessage(), null);
    }

    private static void replySuccessInternal(final Result result) {
        result.success(0);
    }

    private static void replyValueInternal(final Result result, final Object value) {
        result.success(value);
    }
}
