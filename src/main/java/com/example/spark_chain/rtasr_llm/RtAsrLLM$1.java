package com.example.spark_chain.rtasr_llm;

import android.text.TextUtils;
import android.util.Pair;

import com.iflytek.sparkchain.core.rtasr.RTASR;
import com.iflytek.sparkchain.core.rtasr.RTASRCallbacks;

import java.util.HashMap;

/**
 * mRtAsrCallbacks 的实现：识别结果和错误回调
 */
class RtAsrLLM$1 implements RTASRCallbacks {
    final RtAsrLLM owner;

    public RtAsrLLM$1(RtAsrLLM owner) {
        this.owner = owner;
    }

    public static void dispatchResult(RtAsrLLM$1 callbacks, HashMap<String, Object> result) {
        callbacks.invokeResult(result);
    }

    public static void dispatchError(RtAsrLLM$1 callbacks, HashMap<String, Object> error) {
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

        Pair<String, Boolean> pair = RtAsrLLM.parseResult(this.owner, rawResult);//解析结果
        String lang = pair != null ? pair.first : "cn";       // 当前说话人语言

        String fromLang = RtAsrLLM.getFromLang(this.owner);
        String toLang = RtAsrLLM.getToLang(this.owner);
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
        String errMsg = error.getErrMsg();
        String sid = error.getSid();
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("code", errCode);
        payload.put("msg", errMsg);
        payload.put("sid", sid);
        payload.put("type", "error");
        this.owner.mHandler.post(new RtAsrLlmDispatcher(this, payload, 0));
    }

    private void invokeError(HashMap<String, Object> error) {
        RtAsrLLM.invokeRtAsrError(this.owner, error);
    }

    private void invokeResult(HashMap<String, Object> result) {
        RtAsrLLM.getFlutterChannel(this.owner).invokeMethod("onRtAsrResult", result);
    }
}
