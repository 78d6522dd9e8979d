/*
 * Bridges a speech-recognition engine to Flutter over a MethodChannel. startAsr fills in defaults
 * and stops any running session. It then reuses the ASR instance or builds a new one when
 * language, encoding or silence timeout changed, configures it and starts it with fixed 16 kHz
 * 16-bit mono attributes. Callers feed audio through write and finish with stopAsr or commitAsr,
 * while engine callbacks turn results and errors into maps posted to the main looper for
 * invokeMethod. The volatile isAsrRunning flag is set on a successful start, cleared by stopAsr,
 * engine errors and end of speech, and gates both writing and stopping.
 */
package com.example.spark_chain.asr;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.iflytek.sparkchain.core.asr.ASR;
import com.iflytek.sparkchain.core.asr.AsrCallbacks;
import com.iflytek.sparkchain.core.asr.AudioAttributes;
import com.pelvolin.voice.Engine;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * ASR 识别管理器
 * 统一使用 flutterChannel 进行数据传递，支持方法参数传递
 */
public class ASRMode {
    private static final String TAG = "AI_LOG";

    /**
     * Null until the first startAsr and again after release; while null, write reports
     * ERROR_ASR_NULL instead of writing.
     */
    private ASR mAsr = null;
    /**
     * Encoding of the current session, set in configureAsr; only "opus-wb" changes how write
     * forwards bytes.
     */
    private String mAue = "raw";

    /**
     * Bound to the main looper and shared by both send methods.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MethodChannel flutterChannel = null;

    // 配置缓存 - 只缓存会触发重新创建ASR的参数
    private String currentLanguage = "";
    /**
     * With currentLanguage these hold the lang, aue and eos of the last startAsr call; accent is
     * not cached, so a new accent alone reuses the instance and is applied through accent() in
     * configureAsr.
     */
    private String currentAue = "";
    private int currentEos = 0;

    /**
     * Volatile so a change made on any thread, including engine callbacks, is seen by write,
     * stopAsr and isRunning.
     */
    private volatile boolean isAsrRunning = false;

    // 常量集中定义
    private static final String DEFAULT_AUE = "raw";
    private static final String DEFAULT_DOMAIN = "iat";
    private static final String DEFAULT_ACCENT = "mandarin";
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final int DEFAULT_BIT_DEPTH = 16;
    private static final int DEFAULT_CHANNELS = 1;
    private static final String DWA_WPGS = "wpgs";

    // 统一消息类型
    private static final String TYPE_RESULT = "result";
    private static final String TYPE_ERROR = "error";

    // 错误码定义
    private static final int ERROR_ASR_NULL = -1000;

    /**
     * One callback object is registered on every instance this class creates and is unregistered
     * with null on replacement and release.
     */
    private final AsrCallbacks mAsrCallbacks = new AsrCallbacks() {

        @Override
        public void onResult(ASR.ASRResult asrResult, Object usrTag) {
            try {
                Map<String, Object> response = buildResultMap(asrResult);
                sendResultToFlutter("onAsrResult", response);
            } catch (Exception e) {
                // Any failure while building or posting a result is reported as code -1 with an
                // empty sid.
                sendErrorToFlutter(-1, "Result processing error: " + e.getMessage(), "");
            }
        }

        @Override
        public void onError(ASR.ASRError asrError, Object usrTag) {
            try {
                Map<String, Object> response = buildErrorMap(asrError);
                // Engine errors use the same Flutter method name and map keys as errors raised
                // locally, so Flutter handles both alike.
                sendResultToFlutter("onAsrError", response);
            } catch (Exception e) {
            } finally {
                // In finally so the session counts as stopped even if building the map throws,
                // which makes write drop later audio.
                isAsrRunning = false;
            }
        }

        @Override
        public void onBeginOfSpeech() { }

        @Override
        public void onEndOfSpeech() {
            // After end of speech, writes are dropped and a following stopAsr skips the engine
            // stop call.
            isAsrRunning = false;
        }
    };

    /**
     * 预留的初始化入口
     */
    public void initASR(MethodChannel channel) {
        // 不在初始化时创建ASR实例，改为在每次start时根据参数决定
        // The channel is kept so that a write before any start can report ERROR_ASR_NULL.
        this.flutterChannel = channel;
    }

    /**
     * 启动 ASR
     *
     * @param channel Flutter MethodChannel
     * @param lang    语言
     * @param aue     编码格式
     * @param eos     VAD 静音检测时长
     * @param accent  口音
     * @return 启动结果：0表示成功
     */
    public int startAsr(MethodChannel channel, String lang, String aue, int eos, String accent) {
        // The channel is replaced on every start, so later messages go to the newest channel.
        this.flutterChannel = channel;

        // 使用默认值
        if (lang == null || lang.isEmpty()) lang = "zh_cn";
        // Defaults are applied before comparison, e.g. a null lang becomes "zh_cn" and an empty
        // aue becomes "raw", so the cache never holds null.
        if (aue == null || aue.isEmpty()) aue = DEFAULT_AUE;
        if (TextUtils.isEmpty(accent)) accent = DEFAULT_ACCENT;

        // 停止当前识别
        stopAsr();

        // 判断是否需要重新创建ASR实例（实例不存在或关键参数变化时才重新创建）
        if (mAsr == null || needRecreateAsr(lang, aue, eos)) {
            // A new instance is built when none exists or any of lang, aue and eos differs from
            // the cache, e.g. eos 0 last time and 2000 now.
            createNewAsrInstance(lang, accent);
        }

        // 配置 ASR 参数
        configureAsr(lang, aue, eos, accent);

        // 更新当前配置缓存
        cacheCurrentConfig(lang, aue, eos);

        // 启动识别
        // 16000 Hz, 16-bit mono PCM is 32000 bytes per second, so a 40 ms frame is 1280 bytes.
        AudioAttributes audioAttributes = createAudioAttributes(aue);
        // mAsr is non-null here because it either existed or was just created; a nonzero ret
        // leaves the flag false, so writes are ignored.
        int ret = mAsr.start(audioAttributes);

        if (ret == 0) {
            isAsrRunning = true;
        }

        return ret;
    }

    /**
     * 判断是否需要重新创建ASR实例
     */
    private boolean needRecreateAsr(String lang, String aue, int eos) {
        // The cached strings start as "" and are only set from defaulted values, so equals is
        // never called on null.
        return !currentLanguage.equals(lang) ||
                !currentAue.equals(aue) ||
                currentEos != eos;
    }

    /**
     * 创建新的ASR实例
     */
    private void createNewAsrInstance(String lang, String accent) {
        // The old instance gets null callbacks before it is replaced.
        if (mAsr != null) mAsr.registerCallbacks(null);

        // Domain is always "iat"; accent is given here and set again in configureAsr.
        mAsr = new ASR(lang, DEFAULT_DOMAIN, accent);
        mAsr.registerCallbacks(mAsrCallbacks);
    }

    /**
     * 配置ASR参数
     */
    private void configureAsr(String lang, String aue, int eos, String accent) {
        mAsr.accent(accent);
        mAsr.vadEos(eos);
        // Dynamic correction "wpgs" is set on every start, whether the instance is new or reused.
        mAsr.dwa(DWA_WPGS);
        // Stored so write knows whether to encode each buffer.
        mAue = aue;
    }

    /**
     * 缓存当前配置
     */
    private void cacheCurrentConfig(String lang, String aue, int eos) {
        // Cached whatever start later returns, so a failed start still counts as the current
        // configuration.
        currentLanguage = lang;
        currentAue = aue;
        currentEos = eos;
    }

    /**
     * 创建音频属性
     */
    private AudioAttributes createAudioAttributes(String aue) {
        AudioAttributes audioAttributes = new AudioAttributes();
        audioAttributes.setSampleRate(DEFAULT_SAMPLE_RATE);
        // aue is already defaulted by startAsr, so the fallback here only repeats "raw".
        audioAttributes.setEncoding(aue.isEmpty() ? DEFAULT_AUE : aue);
        audioAttributes.setChannels(DEFAULT_CHANNELS);
        audioAttributes.setBitdepth(DEFAULT_BIT_DEPTH);
        return audioAttributes;
    }

    /**
     * 停止 ASR 并等待结束识别
     */
    public void stopAsr() {
        // stop(true) is called only while running, and its exceptions are ignored; the flag is
        // cleared either way.
        if (mAsr != null && isAsrRunning) {
            try {
                mAsr.stop(true);
            } catch (Exception e) {
            }
        }

        isAsrRunning = false;
    }

    /**
     * 提交缓存内容并立即结束识别
     */
    public void commitAsr() {
        if (mAsr != null && isAsrRunning) {
            try {
                // Unlike stopAsr this calls stop(false) and leaves isAsrRunning unchanged, so
                // ending the session is left to the engine callbacks.
                mAsr.stop(false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 写入音频数据
     */
    public void write(byte[] data) {
        // Without an instance the error goes to Flutter and the data is discarded.
        if (mAsr == null) {
            asrInitError();
            return;
        }

        if (!isAsrRunning) {
            // While not running, audio is dropped silently with no error.
            return;
        }

        try {
            // 数据编码处理
            if ("opus-wb".equals(mAue)) {
                // For "opus-wb" each buffer is encoded by Engine.encode before writing; every
                // other encoding is written unchanged.
                byte[] encoded = Engine.encode(data);
                mAsr.write(encoded);
            } else {
                mAsr.write(data);
            }
        } catch (Exception e) {
            // Write or encode failures are reported as code -2 with an empty sid.
            sendErrorToFlutter(-2, "Write data error: " + e.getMessage(), "");
        }
    }

    /**
     * 结果处理方法
     * 统一使用 flutterChannel 进行数据传递，支持方法参数
     */
    private void sendResultToFlutter(final String method, final Map<String, Object> data) {
        final MethodChannel channel = flutterChannel;
        // With no channel, before initASR or startAsr or after release, the message is dropped.
        if (channel != null) {
            // Flutter requires invokeMethod on the platform thread, so every send is posted to the
            // main looper, to the channel current when it was posted.
            mHandler.post(() -> {
                channel.invokeMethod(method, data);
            });
        }
    }

    /**
     * 错误结果处理方法
     */
    private void sendErrorToFlutter(int code, String message, String sid) {
        final MethodChannel channel = flutterChannel;
        if (channel != null) {
            // Uses the same four keys as buildErrorMap, with type "error".
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("code", code);
            errorResult.put("msg", message);
            errorResult.put("sid", sid);
            errorResult.put("type", TYPE_ERROR);

            mHandler.post(() -> {
                channel.invokeMethod("onAsrError", errorResult);
            });
        }
    }

    /**
     * 构建结果数据Map（复用方法）
     */
    private Map<String, Object> buildResultMap(ASR.ASRResult asrResult) {
        Map<String, Object> result = new HashMap<>();
        result.put("begin", asrResult.getBegin());
        result.put("end", asrResult.getEnd());
        result.put("status", asrResult.getStatus());
        // "data" carries the best-match text; begin, end, status and sid are passed through from
        // the engine result.
        result.put("data", asrResult.getBestMatchText());
        result.put("sid", asrResult.getSid());
        result.put("type", TYPE_RESULT);
        return result;
    }

    /**
     * 构建错误数据Map（复用方法）
     */
    private Map<String, Object> buildErrorMap(ASR.ASRError asrError) {
        Map<String, Object> error = new HashMap<>();
        error.put("code", asrError.getCode());
        error.put("msg", asrError.getErrMsg());
        error.put("sid", asrError.getSid());
        error.put("type", TYPE_ERROR);
        return error;
    }

    /**
     * 错误初始化
     */
    private void asrInitError() {
        sendErrorToFlutter(ERROR_ASR_NULL, "ASR is null", "");
    }

    /**
     * 检查是否正在运行
     */
    public boolean isRunning() {
        // Reports only the flag, which engine callbacks may clear at any time.
        return isAsrRunning;
    }

    /**
     * 清理所有引用
     */
    public void release() {
        // Stops first so the session ends before callbacks are detached.
        stopAsr();

        if (mAsr != null) {
            try {
                mAsr.registerCallbacks(null);
                // Nulled inside the try, so if registerCallbacks throws the instance is kept.
                mAsr = null;
            } catch (Exception e) {
            }
        }

        // After release, new sends are skipped until startAsr supplies a channel again; those
        // already posted still reach the channel they were posted for.
        flutterChannel = null;
    }
}
