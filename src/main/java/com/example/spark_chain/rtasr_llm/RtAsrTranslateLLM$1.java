package com.example.spark_chain.rtasr_llm;

import android.util.Pair;

import com.iflytek.sparkchain.core.rtasr.RTASR;
import com.iflytek.sparkchain.core.rtasr.RTASRCallbacks;

import java.util.HashMap;

/**
 * mRtAsrCallbacks 的实现：识别结果和错误回调
 */
class RtAsrTranslateLLM$1 implements RTASRCallbacks {
    final RtAsrTranslateLLM owner;

    public RtAsrTranslateLLM$1(RtAsrTranslateLLM owner) {
        this.owner = owner;
    }

    public static void dispatchResult(RtAsrTranslateLLM$1 callbacks, HashMap<String, Object> result) {
        callbacks.invokeResult(result);
    }

    public static void dispatchError(RtAsrTranslateLLM$1 callbacks, HashMap<String, Object> error) {
        callbacks.invokeError(error);
    }

    /**
     * Runs for every recognition result. Translation is queued only for final statuses, but
     * non-empty text is always forwarded to Flutter.
     */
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
            boolean langMatch = RtAsrTranslateLLM.getFromLang(this.owner) != null && android.text.TextUtils.equals(transPlanLanguage, RtAsrTranslateLLM.getFromLang(this.owner));
            // A "cn" or "en" source accepts every result. Other sources keep only results whose
            // detected language equals fromLang. An untagged result defaults to "cn", so it is
            // dropped for a source such as "ja".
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
                    // 1 is MSG_TRANSLATE. The worker ignores it while another translation is
                    // running.
                    translateHandler.sendEmptyMessage(1);
                }
            }
        }
        
        if (android.text.TextUtils.isEmpty(data)) {
            return;
        }
        
        HashMap<String, Object> outResult = new HashMap<>();
        outResult.put("data", data);
        outResult.put("rawResult", rawResult);
        // When a target language is set, this result always reports status 1 and transStatus 0.
        // The sentence's real status is sent later with its translation.
        int status_ = !android.text.TextUtils.isEmpty(RtAsrTranslateLLM.getToLang(this.owner)) ? 1 : status;
        outResult.put("status", status_);
        outResult.put("src", src);
        outResult.put("dst", dst);
        outResult.put("sid", sid);
        outResult.put("transStatus", 0);
        outResult.put("type", "result");
        
        // Mode 1 goes to onRtAsrResult, and mode 0 goes to onRtAsrError.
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
