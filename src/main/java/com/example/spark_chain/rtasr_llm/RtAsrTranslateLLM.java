/*
 * Connects a realtime speech recognizer (RTASR) and a translator (ITS) to a Flutter MethodChannel.
 * Audio handed to write reaches the recognizer directly or, when denoising is on, through
 * AudioDenoiseProcessor and DenoiseCallbackImpl. Recognizer results that carry text and pass a
 * language filter are posted to Flutter on the main looper at once; those with status 2 or 3 are
 * also queued as TranslateTask objects for a HandlerThread worker that keeps one translation in
 * flight, with the queue and isTranslating guarded by this object's monitor. Each ITS callback
 * reports the sentence, clears the flag and sends MSG_TRANSLATE to advance the queue. initRtAsr
 * must run before start and write.
 */
package com.example.spark_chain.rtasr_llm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.example.spark_chain.SparkChainPlugin;
import com.iflytek.sparkchain.core.asr.RegionType;
import com.iflytek.sparkchain.core.its.ITS;
import com.iflytek.sparkchain.core.its.ITSCallbacks;
import com.iflytek.sparkchain.core.its.TransType;
import com.iflytek.sparkchain.core.rtasr.RTASR;
import com.iflytek.sparkchain.core.rtasr.RTASRCallbacks;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class RtAsrTranslateLLM {
    private static final String TAG = "RtAsrTranslateLLM";
    /**
     * The only message the worker acts on; it carries no data and means "try the next queued
     * task", so extra sends while a translation is in flight are ignored.
     */
    private static final int MSG_TRANSLATE = 1;

    private RTASR mRTASR;
    private ITS mITS;
    /**
     * Every Flutter invokeMethod in this class runs from a Runnable posted here, whichever thread
     * the recognizer, translator or denoiser called back on.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    private MethodChannel flutterChannel;
    
    /**
     * One recognized sentence waiting for translation, with the recognizer fields it arrived with;
     * it is passed to ITS.arun as the user tag, so the ITS callbacks get it back and can rebuild
     * the full result map.
     */
    public static class TranslateTask {
        String text;
        String rawResult;
        String data;
        int status;
        String sid;
        int transStatus;

        public TranslateTask(int marker) {
            this();
        }

        private TranslateTask() {}
    }
    
    // 翻译队列和处理线程
    private HandlerThread translateHandlerThread;
    /**
     * Set by initTranslate and nulled by uninit, so callbacks copy it to a local once before the
     * null check and the send.
     */
    private Handler translateHandler;
    /**
     * Filled by the recognizer callback and drained by the worker; LinkedList is not thread-safe,
     * so each access here is inside synchronized on this object.
     */
    private Queue<TranslateTask> translateQueue = new LinkedList<>();
    /**
     * True from the moment the worker polls a task until an ITS callback or a failed arun clears
     * it; while true, MSG_TRANSLATE is ignored and tasks wait in the queue.
     */
    private boolean isTranslating = false;

    private AudioDenoiseProcessor audioDenoiseProcessor;
    
    private String fromLang;
    private String toLang;
    
    /**
     * Set by start from the plugin's denoise init result; write needs both this and the
     * processor's own flag to route audio through denoising.
     */
    private boolean denoiseEnabled = false;

    /**
     * Reached from CallbackDispatcher when its request code is not 0, 1 or 2; write posts it with
     * code 3 on mHandler, so this runs on the main thread.
     */
    public static void sendError(RtAsrTranslateLLM llm, HashMap<String, Object> map) {
        llm.invokeWriteError(map);
    }

    /**
     * These static accessors are how the nested callback classes read and write this object's
     * private state through their owner reference.
     */
    public static MethodChannel getFlutterChannel(RtAsrTranslateLLM llm) {
        return llm.flutterChannel;
    }

    public static String getFromLang(RtAsrTranslateLLM llm) {
        return llm.fromLang;
    }

    public static boolean getTranslating(RtAsrTranslateLLM llm) {
        return llm.isTranslating;
    }

    public static ITS getITS(RtAsrTranslateLLM llm) {
        return llm.mITS;
    }

    public static RTASR getRTASR(RtAsrTranslateLLM llm) {
        return llm.mRTASR;
    }

    public static String getToLang(RtAsrTranslateLLM llm) {
        return llm.toLang;
    }

    public static Handler getTranslateHandler(RtAsrTranslateLLM llm) {
        return llm.translateHandler;
    }

    public static Queue<TranslateTask> getTranslateQueue(RtAsrTranslateLLM llm) {
        return llm.translateQueue;
    }

    /**
     * Each shown caller holds the owner's monitor, matching the worker's synchronized reads of
     * isTranslating.
     */
    public static void setTranslating(RtAsrTranslateLLM llm, boolean translating) {
        llm.isTranslating = translating;
    }

    public static Pair<String, Boolean> parseResult(RtAsrTranslateLLM llm, String rawResult) {
        return llm.parseLanguageAndIsLast(rawResult);
    }

    private void invokeWriteError(HashMap<String, Object> map) {
        flutterChannel.invokeMethod("onRtAsrError", map);
    }

    /**
     * Builds the worker only when none exists, so a repeated initRtAsr keeps the same thread and
     * queue; after uninit nulls the thread, the next call starts a fresh one.
     */
    private void initTranslate() {
        if (translateHandlerThread == null) {
            translateHandlerThread = new HandlerThread("TranslateWorker");
            translateHandlerThread.start();
            translateHandler = new Handler(translateHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what != MSG_TRANSLATE) return;
                    // Without a translator (start not yet called) or a target language the message
                    // is dropped, but queued tasks stay and a later MSG_TRANSLATE can take them.
                    if (mITS == null || TextUtils.isEmpty(toLang)) return;
                    TranslateTask task;
                    synchronized (RtAsrTranslateLLM.this) {
                        // Checking the flag and polling in one synchronized block keeps two
                        // messages from starting two translations; a task left behind is picked up
                        // by the MSG_TRANSLATE an ITS callback sends.
                        if (isTranslating) return;
                        task = translateQueue.poll();
                        if (task == null) return;
                        isTranslating = true;
                    }
                    // arun is asynchronous, so isTranslating stays true until an ITS callback
                    // clears it. On a nonzero return the sentence gets the reply the ITS onError
                    // callback gives (empty dst), the flag is cleared here and the next task is
                    // tried. The failed task is not retried.
                    int ret = mITS.arun(task.text, task);
                    if (ret != 0) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("data", task.data);
                        map.put("rawResult", task.rawResult);
                        map.put("status", task.status);
                        map.put("src", task.text);
                        map.put("dst", "");
                        map.put("sid", task.sid);
                        map.put("transStatus", task.transStatus);
                        map.put("type", "result");
                        mHandler.post(() -> flutterChannel.invokeMethod("onRtAsrResult", map));
                        synchronized (RtAsrTranslateLLM.this) {
                            isTranslating = false;
                        }
                        // 继续处理下一条
                        sendEmptyMessage(MSG_TRANSLATE);
                    }
                }
            };
        }
    }

    /**
     * 分离解析：同时获取语言和是否句末；
     * 语言缺失时默认为 cn，解析失败返回 null。
     */
    private Pair<String, Boolean> parseLanguageAndIsLast(String rawResult) {
        // Null or empty input returns null, which the recognizer callback treats as cn.
        if (TextUtils.isEmpty(rawResult)) return null;
        try {
            JSONObject resultJson = new JSONObject(rawResult);
            // The language comes from data.cn.st.rt[0].ws[0].cw[0].lg and the end flag from
            // data.ls; for example
            // {"data":{"ls":true,"cn":{"st":{"rt":[{"ws":[{"cw":[{"lg":"en"}]}]}]}}}} gives (en,
            // true), and the same without lg gives (cn, true).
            JSONObject data = resultJson.optJSONObject("data");
            if (data == null) return null;
            boolean isLast = data.optBoolean("ls", false);
            String lang = null;
            JSONObject cn = data.optJSONObject("cn");
            if (cn != null) {
                JSONObject st = cn.optJSONObject("st");
                if (st != null) {
                    JSONArray rtArray = st.optJSONArray("rt");
                    if (rtArray != null && rtArray.length() > 0) {
                        // getJSONObject throws if the first element is not an object; the catch
                        // below turns that, and malformed JSON, into null.
                        JSONObject rtObj = rtArray.getJSONObject(0);
                        JSONArray wsArray = rtObj.optJSONArray("ws");
                        if (wsArray != null && wsArray.length() > 0) {
                            JSONObject wsObj = wsArray.getJSONObject(0);
                            JSONArray cwArray = wsObj.optJSONArray("cw");
                            if (cwArray != null && cwArray.length() > 0) {
                                JSONObject cwObj = cwArray.getJSONObject(0);
                                lang = cwObj.optString("lg", "");
                                if (lang.isEmpty()) lang = null;
                            }
                        }
                    }
                }
            }
            
            // 始终给默认值
            if ((lang == null || lang.isEmpty())) {
                lang = "cn";
            }
            return new Pair<>(lang, isLast);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does the same two steps as stop: ends the recognizer session and resets the denoise
     * processor.
     */
    public void commit(){
        if(mRTASR != null){
            mRTASR.stop();
        }
        if (audioDenoiseProcessor != null) {
            audioDenoiseProcessor.reset();
        }
    }


    public void initRtAsr(){
        // A new recognizer is built on each call and given the single mRtAsrCallbacks instance;
        // the denoise processor is a shared singleton fetched and initialized only while this
        // object holds none.
        mRTASR = new RTASR("YOUR_RTASR_API_KEY", RegionType.CN_LLM_TYPE);
        mRTASR.registerCallbacks(mRtAsrCallbacks);
        initTranslate();
        if (audioDenoiseProcessor == null) {
            audioDenoiseProcessor = AudioDenoiseProcessor.getInstance();
            audioDenoiseProcessor.init();
        }
    }

    /**
     * Preconditions: initRtAsr has run, since mRTASR and audioDenoiseProcessor are dereferenced
     * unchecked, and audioEncode is non-null. Returns the recognizer's start code.
     */
    public int start(MethodChannel methodChannel, String fromLang, String toLang, String audioEncode) {
        // Clearing the queue and flag, then removing pending worker messages, keeps sentences from
        // an earlier session from being translated with the new languages or translator.
        synchronized (this) {
            translateQueue.clear();
            isTranslating = false;
        }
        if (translateHandler != null) {
            translateHandler.removeCallbacksAndMessages(null);
        }
        this.fromLang = fromLang;
        this.toLang = toLang;

        // A source of cn or en selects autodialect; anything else, null included, keeps autominor,
        // so fromLang ja gives autominor.
        String lang = "autominor";
        if (fromLang != null && (fromLang.equals("cn") || fromLang.equals("en"))) {
            lang = "autodialect";
        }
        mRTASR.setParams("lang", lang);
        // raw is mapped to pcm_s16le at 16000 samples per second; any other value is passed
        // through as the encoding name.
        if (audioEncode.equals("raw")) {
            mRTASR.setParams("audio_encode", "pcm_s16le");
            mRTASR.setParams("samplerate", "16000");
        } else {
            mRTASR.setParams("audio_encode", audioEncode);
        }
        mRTASR.vadMdn(2);
        // Stored before the recognizer starts, because its callbacks post Flutter calls through
        // this channel.
        flutterChannel = methodChannel;

        // 默认用增量翻译
        TransType transType_ = TransType.ITRANS;
        // Examples: en to ja uses NIUTRANS; en to cn or cn to ja keeps ITRANS; if either language
        // is null, ITRANS stays.
        if (this.fromLang != null && this.toLang != null) {
            // 源语言和目标语言都不是中文时用常规翻译
            if (!this.fromLang.equals("cn") && !this.toLang.equals("cn")) {
                transType_ = TransType.NIUTRANS;
            }
        }
        // A new translator replaces the old one on each start; the worker reads mITS per message,
        // so later tasks go to this one.
        mITS = new ITS(transType_);
        mITS.registerCallbacks(mITSCallbacks);
        mITS.fromlanguage(fromLang);
        mITS.tolanguage(toLang);
        
        int denoiseInitResult = SparkChainPlugin.getDenoiseInitResult();
        // Denoising is used only when the plugin reports init result 0; the flag is pushed to the
        // processor too, and write checks both.
        denoiseEnabled = denoiseInitResult == 0;
        audioDenoiseProcessor.setEnabled(denoiseEnabled);
        return mRTASR.start(methodChannel);
    }

    public void stop(){
        if (mRTASR != null) {
            mRTASR.stop();
        }
        if (audioDenoiseProcessor != null) {
            audioDenoiseProcessor.reset();
        }
    }

    /**
     * Pending messages are removed and the field nulled first, so callbacks that copy
     * translateHandler stop sending; then the looper quits and the thread is joined for up to one
     * second.
     */
    public void uninit(){
        if (translateHandler != null) {
            translateHandler.removeCallbacksAndMessages(null);
            translateHandler = null;
        }
        if (translateHandlerThread != null) {
            try {
                translateHandlerThread.quitSafely();
                translateHandlerThread.join(1000);
                translateHandlerThread = null;
            } catch (InterruptedException ignored) {
            }
        }
        if (audioDenoiseProcessor != null) {
            // The field is nulled so a later initRtAsr fetches and initializes the processor
            // again.
            audioDenoiseProcessor.release();
            audioDenoiseProcessor = null;
        }
    }

    /**
     * Built once at field initialization with this as owner, and registered with each recognizer
     * initRtAsr creates.
     */
    private final RTASRCallbacks mRtAsrCallbacks = new RtAsrCallbacksImpl(this);

    private final ITSCallbacks mITSCallbacks = new ITSCallbacksImpl(this);

    /**
     * Each chunk goes either to the denoise processor, with a fresh DenoiseCallbackImpl that
     * writes its output to the recognizer, or straight to the recognizer as a copy, so the caller
     * may reuse its buffer after return.
     */
    public void write(byte[] data){
        if (denoiseEnabled && audioDenoiseProcessor != null && audioDenoiseProcessor.isEnabled()) {
            audioDenoiseProcessor.processAudio(data, new DenoiseCallbackImpl(this));
        } else {
            int ret = mRTASR.write(data.clone());
            // A nonzero write code is posted as an onRtAsrError map via CallbackDispatcher code 3;
            // before start sets the channel it is dropped.
            if (ret != 0) {
                if (flutterChannel != null){
                    HashMap<String,Object> wrap = new HashMap<>();
                    wrap.put("code", ret);
                    wrap.put("msg", "rtasr write error");
                    wrap.put("sid", "");
                    wrap.put("type", "error");
                    wrap.put("userTag", "");
                    mHandler.post(new CallbackDispatcher(3, this, wrap));
                }
            }
        }
    }

    /**
     * mRtAsrCallbacks 的实现：识别结果和错误回调
     */
    static class RtAsrCallbacksImpl implements RTASRCallbacks {
        final RtAsrTranslateLLM owner;

        public RtAsrCallbacksImpl(RtAsrTranslateLLM owner) {
            this.owner = owner;
        }

        public static void dispatchResult(RtAsrCallbacksImpl callbacks, HashMap<String, Object> result) {
            callbacks.invokeResult(result);
        }

        public static void dispatchError(RtAsrCallbacksImpl callbacks, HashMap<String, Object> error) {
            callbacks.invokeError(error);
        }

        public void onResult(RTASR.RtAsrResult result, Object usrTag) {
            String data = result.getData();
            String rawResult = result.getRawResult();
            int status = result.getStatus();
            String sid = result.getSid();
            String src = result.getTransResult().getSrc();
            String dst = result.getTransResult().getDst();
            int transStatus = result.getTransResult().getStatus();

            // 1. 解析语言和是否句尾
            Pair<String, Boolean> info = RtAsrTranslateLLM.parseResult(this.owner, rawResult);
            // A result that cannot be parsed counts as Chinese.
            String transPlanLanguage = info != null ? info.first : "cn";

            // 2. 语言与源语言不匹配时丢弃该结果
            if (transPlanLanguage != null && !transPlanLanguage.isEmpty()) {
                // transPlanLanguage is never empty here, since parsing defaults to cn, so the
                // filter always runs: with fromLang cn or en every result passes, otherwise only
                // results whose language equals fromLang. For example fromLang ja keeps lg ja and
                // drops an unparsable result; a null fromLang drops everything.
                boolean langMatch = RtAsrTranslateLLM.getFromLang(this.owner) != null && android.text.TextUtils.equals(transPlanLanguage, RtAsrTranslateLLM.getFromLang(this.owner));
                if (android.text.TextUtils.equals("cn", RtAsrTranslateLLM.getFromLang(this.owner)) || android.text.TextUtils.equals("en", RtAsrTranslateLLM.getFromLang(this.owner)) || langMatch) {
                    // 正常加入翻译队列
                } else {
                    return;
                }
            }

            // Read once: uninit may clear the handler meanwhile.
            android.os.Handler translateHandler = RtAsrTranslateLLM.getTranslateHandler(this.owner);
            if (!android.text.TextUtils.isEmpty(data)) {
                if (!android.text.TextUtils.isEmpty(RtAsrTranslateLLM.getToLang(this.owner))
                        && translateHandler != null
                        && RtAsrTranslateLLM.getITS(this.owner) != null) {
                    // 仅当status是2或3时才加入翻译队列
                    if (status == 2 || status == 3) {
                        // text is what arun translates and data goes back to Flutter unchanged;
                        // both get the recognized string.
                        RtAsrTranslateLLM.TranslateTask task = new RtAsrTranslateLLM.TranslateTask(0);
                        task.text = data;
                        task.rawResult = rawResult;
                        task.data = data;
                        task.status = status;
                        task.sid = sid;
                        task.transStatus = transStatus;
                        synchronized (this.owner) {
                            RtAsrTranslateLLM.getTranslateQueue(this.owner).add(task);
                        }
                        // The worker ignores it while another translation is running.
                        translateHandler.sendEmptyMessage(MSG_TRANSLATE);
                    }
                }
            }

            // A result with empty data reaches Flutter in no form, not even its own dst.
            if (android.text.TextUtils.isEmpty(data)) {
                return;
            }

            HashMap<String, Object> outResult = new HashMap<>();
            outResult.put("data", data);
            outResult.put("rawResult", rawResult);
            // With a target language set, the immediate result goes out with status 1 and
            // transStatus 0, and the translation follows in its own onRtAsrResult with the task's
            // real status; toLang en and status 3 sends 1, while an empty toLang sends 3.
            int status_ = !android.text.TextUtils.isEmpty(RtAsrTranslateLLM.getToLang(this.owner)) ? 1 : status;
            outResult.put("status", status_);
            outResult.put("src", src);
            outResult.put("dst", dst);
            outResult.put("sid", sid);
            outResult.put("transStatus", 0);
            outResult.put("type", "result");

            // Mode 1 makes the dispatcher call dispatchResult, so onRtAsrResult runs on the main
            // looper.
            this.owner.mHandler.post(new RtAsrTranslateDispatcher(this, outResult, 1));
        }

        public void onError(RTASR.RtAsrError error, Object usrTag) {
            int code = error.getCode();
            String msg = error.getErrMsg();
            String sid = error.getSid();
            HashMap<String, Object> outError = new HashMap<>();
            outError.put("code", code);
            outError.put("msg", msg);
            outError.put("sid", sid);
            outError.put("type", "error");

            // Mode 0 reaches dispatchError and Flutter's onRtAsrError on the main looper.
            this.owner.mHandler.post(new RtAsrTranslateDispatcher(this, outError, 0));
        }

        public void onBeginOfSpeech() {
        }

        public void onEndOfSpeech() {
        }

        private void invokeError(HashMap<String, Object> error) {
            RtAsrTranslateLLM.getFlutterChannel(this.owner).invokeMethod("onRtAsrError", error);
        }

        private void invokeResult(HashMap<String, Object> result) {
            RtAsrTranslateLLM.getFlutterChannel(this.owner).invokeMethod("onRtAsrResult", result);
        }
    }

    /**
     * mITSCallbacks 的实现：翻译结果和错误回调
     */
    static class ITSCallbacksImpl implements ITSCallbacks {
        final RtAsrTranslateLLM owner;

        public ITSCallbacksImpl(RtAsrTranslateLLM owner) {
            this.owner = owner;
        }

        public static void dispatchResult(ITSCallbacksImpl callbacks, HashMap<String, Object> result) {
            callbacks.invokeResult(result);
        }

        public static void dispatchError(ITSCallbacksImpl callbacks, HashMap<String, Object> error) {
            callbacks.invokeError(error);
        }

        /**
         * usrTag is the TranslateTask the worker gave arun; src falls back to its text when the
         * translator returns none, and status 3 is sent as transStatus 2 while other values pass
         * through, so 1 stays 1.
         */
        public void onResult(ITS.ITSResult result, Object usrTag) {
            RtAsrTranslateLLM.TranslateTask task = (RtAsrTranslateLLM.TranslateTask) usrTag;
            String src = result.getTransResult().getSrc();
            String dst = result.getTransResult().getDst();
            int status = result.getStatus();

            HashMap<String, Object> map = new HashMap<>();
            map.put("data", task.data);
            map.put("rawResult", task.rawResult);
            map.put("status", task.status);
            map.put("src", src != null ? src : task.text);

            map.put("dst", dst);
            map.put("sid", task.sid);
            map.put("transStatus", status == 3 ? 2 : status);

            map.put("type", "result");
            this.owner.mHandler.post(new TranslateCallbackDispatcher(this, map, 1));

            // Clearing the flag and then sending MSG_TRANSLATE starts the next queued task. Both ITS
            // callbacks must do this, or the queue stops.
            synchronized (this.owner) {
                RtAsrTranslateLLM.setTranslating(this.owner, false);
            }

            // Read once: uninit may clear the handler meanwhile.
            android.os.Handler translateHandler = RtAsrTranslateLLM.getTranslateHandler(this.owner);
            if (translateHandler != null) {
                translateHandler.sendEmptyMessage(MSG_TRANSLATE);
            }
        }

        /**
         * A failed translation is reported as a result, not an error: the task's fields with src
         * as its text, an empty dst and its own transStatus; then the flag is cleared and the next
         * task requested as onResult does.
         */
        public void onError(ITS.ITSError error, Object usrTag) {
            RtAsrTranslateLLM.TranslateTask task = (RtAsrTranslateLLM.TranslateTask) usrTag;

            HashMap<String, Object> map = new HashMap<>();
            // 发送翻译失败的结果
            map.put("data", task.data);
            map.put("rawResult", task.rawResult);
            map.put("status", task.status);
            map.put("src", task.text);

            map.put("dst", "");
            map.put("sid", task.sid);
            map.put("transStatus", task.transStatus);
            map.put("type", "result");
            this.owner.mHandler.post(new TranslateCallbackDispatcher(this, map, 0));

            synchronized (this.owner) {
                RtAsrTranslateLLM.setTranslating(this.owner, false);
            }

            // Read once: uninit may clear the handler meanwhile.
            android.os.Handler translateHandler = RtAsrTranslateLLM.getTranslateHandler(this.owner);
            if (translateHandler != null) {
                translateHandler.sendEmptyMessage(MSG_TRANSLATE);
            }
        }

        private void invokeError(HashMap<String, Object> error) {
            // Sends onRtAsrResult, not onRtAsrError, so Flutter receives failed translations on
            // the result path.
            RtAsrTranslateLLM.getFlutterChannel(this.owner).invokeMethod("onRtAsrResult", error);
        }

        private void invokeResult(HashMap<String, Object> result) {
            RtAsrTranslateLLM.getFlutterChannel(this.owner).invokeMethod("onRtAsrResult", result);
        }
    }

    /**
     * AudioDenoiseProcessor.OnDenoiseCallback 的实现：将降噪后的音频写入识别
     */
    static class DenoiseCallbackImpl implements AudioDenoiseProcessor.OnDenoiseCallback {
        final RtAsrTranslateLLM owner;

        public DenoiseCallbackImpl(RtAsrTranslateLLM owner) {
            this.owner = owner;
        }

        public static void dispatchDenoiseError(DenoiseCallbackImpl callback, HashMap<String, Object> error) {
            callback.invokeDenoiseError(error);
        }

        public static void dispatchDenoiseComplete(DenoiseCallbackImpl callback, HashMap<String, Object> result) {
            callback.invokeDenoiseComplete(result);
        }

        /**
         * Null or empty output writes nothing; other output is written as given, without a copy.
         */
        public void onDenoiseComplete(byte[] denoisedData) {
            if (denoisedData != null && denoisedData.length > 0) {
                int ret = RtAsrTranslateLLM.getRTASR(this.owner).write(denoisedData);
                if (ret != 0 && RtAsrTranslateLLM.getFlutterChannel(this.owner) != null) {
                    HashMap<String, Object> wrap = new HashMap<>();
                    wrap.put("code", ret);
                    wrap.put("msg", "rtasr write error");
                    wrap.put("sid", "");
                    wrap.put("type", "error");
                    wrap.put("userTag", "");
                    // Mode 0 reaches invokeDenoiseComplete; both modes send the map as
                    // onRtAsrError.
                    this.owner.mHandler.post(new DenoiseCallbackDispatcher(this, wrap, 0));
                }
            }
        }

        /**
         * When denoising fails the untouched input is written instead, so recognition goes on
         * without it.
         */
        public void onDenoiseError(byte[] rawData) {
            int ret = RtAsrTranslateLLM.getRTASR(this.owner).write(rawData);
            if (ret != 0 && RtAsrTranslateLLM.getFlutterChannel(this.owner) != null) {
                HashMap<String, Object> wrap = new HashMap<>();
                wrap.put("code", ret);
                wrap.put("msg", "rtasr write error");
                wrap.put("sid", "");
                wrap.put("type", "error");
                wrap.put("userTag", "");
                this.owner.mHandler.post(new DenoiseCallbackDispatcher(this, wrap, 1));
            }
        }

        private void invokeDenoiseComplete(HashMap<String, Object> result) {
            RtAsrTranslateLLM.getFlutterChannel(this.owner).invokeMethod("onRtAsrError", result);
        }

        private void invokeDenoiseError(HashMap<String, Object> error) {
            RtAsrTranslateLLM.getFlutterChannel(this.owner).invokeMethod("onRtAsrError", error);
        }
    }
}
