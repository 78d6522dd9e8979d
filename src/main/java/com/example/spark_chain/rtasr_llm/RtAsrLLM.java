/*
 * Bridges a streaming speech recognition and translation SDK (RTASR) to a Flutter MethodChannel.
 * initRtAsr must run before start and write, because those call mRTASR without a null check. start
 * stores the language pair and the channel, configures the session and starts it, and write then
 * pushes audio chunks. The nested callback class parses each raw result for its detected language
 * and drops results that match neither language. It posts accepted results and SDK errors as maps
 * to a main-looper handler, reading owner state through the static accessors.
 */
package com.example.spark_chain.rtasr_llm;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.iflytek.sparkchain.core.asr.RegionType;
import com.iflytek.sparkchain.core.rtasr.RTASR;
import com.iflytek.sparkchain.core.rtasr.RTASRCallbacks;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import org.json.JSONObject;

public class RtAsrLLM {
    private static final String TAG = "RtAsrLLM";

    /**
     * Null until initRtAsr; stop and commit tolerate that, start and write do not.
     */
    private RTASR mRTASR;
    /**
     * Set by start and read by the result callback; while null, every result is dropped, since the
     * parsed language is never empty.
     */
    private String fromLang;
    private String toLang;
    Handler mHandler = new Handler(Looper.getMainLooper());
    // 抽离语言判定
    private Pair<String, Boolean> parseLanguageAndIsLast(String raw) {
        // Returns null for empty text, invalid JSON or a missing "data" object; otherwise it
        // always returns a pair. The language comes from "lg" in the first cw entry of the first
        // ws of the first rt; "ls" defaults to false. Example: {"data":{"ls":true}} yields ("cn",
        // true).
        if (TextUtils.isEmpty(raw)) return null;
        try {
            JSONObject root = new JSONObject(raw);
            JSONObject data = root.optJSONObject("data");
            if (data == null) return null;
            boolean isLast = data.optBoolean("ls", false);
            JSONObject cn = data.optJSONObject("cn");
            String lang = null;
            if (cn != null) {
                JSONObject st = cn.optJSONObject("st");
                if (st != null) {
                    org.json.JSONArray rt = st.optJSONArray("rt");
                    if (rt != null && rt.length() > 0) {
                        JSONObject firstRt = rt.getJSONObject(0);
                        org.json.JSONArray ws = firstRt.optJSONArray("ws");
                        if (ws != null && ws.length() > 0) {
                            org.json.JSONArray cw = ws.getJSONObject(0).optJSONArray("cw");
                            if (cw != null && cw.length() > 0) {
                                String l = cw.getJSONObject(0).optString("lg", "");
                                if (!l.isEmpty()) lang = l;
                            }
                        }
                    }
                }
            }
            // Any result with no language tag is treated as "cn", so it can still pass the
            // language filter.
            if (lang == null || lang.isEmpty()) lang = "cn";
            return new Pair<>(lang, isLast);
        } catch (Exception e) {
            return null;
        }
    }

    // 从 rawResult 解析语言（无 isLast 版本）
    private String parseLanguageFromRawResult(String raw) {
        // Follows the same JSON path as parseLanguageAndIsLast, but returns null instead of
        // falling back to "cn" and ignores "ls".
        if (TextUtils.isEmpty(raw)) return null;
        try {
            JSONObject root = new JSONObject(raw);
            JSONObject data = root.optJSONObject("data");
            if (data == null) return null;
            JSONObject cn = data.optJSONObject("cn");
            if (cn != null) {
                JSONObject st = cn.optJSONObject("st");
                if (st != null) {
                    org.json.JSONArray rt = st.optJSONArray("rt");
                    if (rt != null && rt.length() > 0) {
                        JSONObject firstRt = rt.getJSONObject(0);
                        org.json.JSONArray ws = firstRt.optJSONArray("ws");
                        if (ws != null && ws.length() > 0) {
                            org.json.JSONArray cw = ws.getJSONObject(0).optJSONArray("cw");
                            if (cw != null && cw.length() > 0) {
                                String lang = cw.getJSONObject(0).optString("lg", "");
                                if (!lang.isEmpty()) return lang;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
    // 发送 error
    private void postRtAsrError(HashMap map){
        // Sends through the channel that start stored.
        flutterChannel.invokeMethod("onRtAsrError", map);
    }

    /**
     * These static accessors let the nested callback class reach the owner's private state and
     * methods.
     */
    public static void invokeRtAsrError(RtAsrLLM llm, HashMap<String, Object> map) {
        llm.postRtAsrError(map);
    }

    public static io.flutter.plugin.common.MethodChannel getFlutterChannel(RtAsrLLM llm) {
        return llm.flutterChannel;
    }

    public static String getFromLang(RtAsrLLM llm) {
        return llm.fromLang;
    }

    public static String getToLang(RtAsrLLM llm) {
        return llm.toLang;
    }

    public static Pair<String, Boolean> parseResult(RtAsrLLM llm, String rawResult) {
        return llm.parseLanguageAndIsLast(rawResult);
    }
        // 回调处理
        RTASRCallbacks mRtAsrCallbacks = new RtAsrCallbacksImpl(this);
    private io.flutter.plugin.common.MethodChannel flutterChannel;

    /**
     * Behaves the same as stop: it ends the session only when one was initialised.
     */
    public void commit(){
        if (mRTASR != null) {
            mRTASR.stop();
        }
    }

    public void initRtAsr() {
        // The registered callbacks hold this instance as owner, so results reach this object's
        // handler and channel.
        mRTASR = new RTASR("YOUR_API_KEY", RegionType.CN_LLM_TYPE);
        mRTASR.registerCallbacks(mRtAsrCallbacks);
    }

    /**
     * Returns the SDK's start code unchanged. audioEncoding must be non-null. "raw" maps to 16-bit
     * little-endian PCM at 16000 Hz; any other value is passed through as the audio_encode
     * parameter.
     */
    public int start(MethodChannel methodChannel, String fromLang, String toLang, String audioEncoding){
        this.fromLang = fromLang;
        this.toLang = toLang;
        mRTASR.setParams("lang", "autominor");// 如有其他需求可修改
        // raw 原始 pcm，兼容不同写法
        if (audioEncoding.equals("raw")) {
            mRTASR.setParams("audio_encode", "pcm_s16le");
            mRTASR.setParams("samplerate", "16000"); // 如有其他需求可修改
        } else {
            mRTASR.setParams("audio_encode", audioEncoding);
        }
        mRTASR.vadMdn(2); // optional

        // The channel is stored before the session starts so that callbacks fired by start already
        // find it.
        flutterChannel = methodChannel;
        return mRTASR.start(methodChannel);
    }

    public void stop(){
        if (mRTASR != null) {
            mRTASR.stop();
        }
    }

    public void write(byte[] audioChunk) {
        // The SDK receives its own copy, so the caller may reuse its buffer after the call
        // returns.
        byte[] data = audioChunk.clone();
        int ret = mRTASR.write(data);
        // A nonzero return counts as a failure. It is reported only once start has set a channel;
        // otherwise it is silently ignored.
        if(ret != 0 && flutterChannel != null) {
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("code", ret);
            payload.put("msg", "rtasr write error");
            payload.put("sid", "");
            payload.put("type", "error");
            payload.put("userTag", "");
            // Mode 2 sends the map to onRtAsrError.
            mHandler.post(new CallbackDispatcher(2, this, payload));
        }
    }

    /**
     * mRtAsrCallbacks 的实现：识别结果和错误回调
     */
    static class RtAsrCallbacksImpl implements RTASRCallbacks {
        /**
         * Supplies the language pair, the main-looper handler and the channel to each callback.
         */
        final RtAsrLLM owner;

        public RtAsrCallbacksImpl(RtAsrLLM owner) {
            this.owner = owner;
        }

        /**
         * dispatchResult and dispatchError expose the private invoke methods to code outside this
         * class.
         */
        public static void dispatchResult(RtAsrCallbacksImpl callbacks, HashMap<String, Object> result) {
            callbacks.invokeResult(result);
        }

        public static void dispatchError(RtAsrCallbacksImpl callbacks, HashMap<String, Object> error) {
            callbacks.invokeError(error);
        }

        @Override
        public void onResult(RTASR.RtAsrResult result, Object usrTag) {
            //获取识别结果
            String data = result.getData();
            String rawResult = result.getRawResult();
            int status = result.getStatus();
            String sid = result.getSid();
            String src = result.getTransResult().getSrc();
            String dst = result.getTransResult().getDst();
            int transStatus = result.getTransResult().getStatus();

            // A null pair, from unparseable rawResult, falls back to "cn". Example: with fromLang
            // "en" and toLang "cn", an "lg" of "ja" is dropped, while unparseable text becomes
            // "cn" and is forwarded.
            Pair<String, Boolean> pair = RtAsrLLM.parseResult(this.owner, rawResult);//解析结果
            String lang = pair != null ? pair.first : "cn";       // 当前说话人语言

            String fromLang = RtAsrLLM.getFromLang(this.owner);
            String toLang = RtAsrLLM.getToLang(this.owner);
            // hasLang is always true here, because lang is either "cn" or a non-empty parsed tag,
            // so the filter below comes down to matching one of the two languages.
            boolean hasLang = lang != null && !lang.isEmpty();
            boolean matchFrom = hasLang && fromLang != null && TextUtils.equals(lang, fromLang);
            boolean matchTo = hasLang && toLang != null && TextUtils.equals(lang, toLang);

            // 语言与 fromLang、toLang 都不一致时丢弃结果
            if (hasLang && !matchFrom && !matchTo) {
                return;
            }

            HashMap payload = new HashMap();
            payload.put("data", data);
            payload.put("rawResult", rawResult);
            payload.put("status", status);
            payload.put("src", src);
            payload.put("dst", dst);
            payload.put("sid", sid);
            payload.put("transStatus", transStatus);
            payload.put("type", "result");
            // Lets the Dart side tell which of the two languages was heard.
            payload.put("detectedLang", lang);

            // invokeMethod on a Flutter MethodChannel must run on the platform main thread, so
            // the payload is posted to the main-looper handler instead of being sent from the
            // SDK callback thread. Mode 1 goes to onRtAsrResult.
            this.owner.mHandler.post(new RtAsrLlmDispatcher(this, payload, 1));
        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(RTASR.RtAsrError error, Object usrTag) {
            //错误回调
            int errCode = error.getCode();
            // SDK errors skip the language filter and, unlike write errors, carry no userTag key.
            String errMsg = error.getErrMsg();
            String sid = error.getSid();
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("code", errCode);
            payload.put("msg", errMsg);
            payload.put("sid", sid);
            payload.put("type", "error");
            // Errors use the same main-thread posting as results, with mode 0 instead of 1.
            this.owner.mHandler.post(new RtAsrLlmDispatcher(this, payload, 0));
        }

        private void invokeError(HashMap<String, Object> error) {
            // Reaches onRtAsrError through the owner's postRtAsrError, so it must run on the main
            // thread.
            RtAsrLLM.invokeRtAsrError(this.owner, error);
        }

        private void invokeResult(HashMap<String, Object> result) {
            // Throws if start never set a channel, since the getter returns it without a check.
            RtAsrLLM.getFlutterChannel(this.owner).invokeMethod("onRtAsrResult", result);
        }
    }
}
