package com.example.spark_chain.rtasr_llm;

import com.iflytek.sparkchain.core.its.ITS;
import com.iflytek.sparkchain.core.its.ITSCallbacks;

import java.util.HashMap;

/**
 * mITSCallbacks 的实现：翻译结果和错误回调
 */
class RtAsrTranslateLLM$3 implements ITSCallbacks {
    final RtAsrTranslateLLM owner;

    public RtAsrTranslateLLM$3(RtAsrTranslateLLM owner) {
        this.owner = owner;
    }

    public static void dispatchResult(RtAsrTranslateLLM$3 callbacks, HashMap<String, Object> result) {
        callbacks.invokeResult(result);
    }

    public static void dispatchError(RtAsrTranslateLLM$3 callbacks, HashMap<String, Object> error) {
        callbacks.invokeError(error);
    }

    /**
     * Called once per successful arun request. usrTag is the TranslateTask given to arun.
     */
    public void onResult(ITS.ITSResult result, Object usrTag) {
        RtAsrTranslateLLM.TranslateTask task = (RtAsrTranslateLLM.TranslateTask) usrTag;
        String src = result.getTransResult().getSrc();
        String dst = result.getTransResult().getDst();
        int status = result.getStatus();
        String sid = result.getSid();
        
        HashMap<String, Object> map = new HashMap<>();
        map.put("data", task.data);
        map.put("rawResult", task.rawResult);
        map.put("status", task.status);
        // Falls back to the recognized text when ITS returns no source.
        map.put("src", src != null ? src : task.text);
        
        map.put("dst", dst);
        map.put("sid", task.sid);
        // ITS status 3 is reported as transStatus 2. Other values pass through unchanged.
        map.put("transStatus", status == 3 ? 2 : status);
        
        map.put("type", "result");
        this.owner.mHandler.post(new TranslateCallbackDispatcher(this, map, 1));
        
        // Clearing the flag and then sending message 1 starts the next queued task. Both ITS
        // callbacks must do this, or the queue stops.
        synchronized (this.owner) {
            RtAsrTranslateLLM.setTranslating(this.owner, false);
        }
        
        // Read once: uninit may clear the handler meanwhile.
        android.os.Handler translateHandler = RtAsrTranslateLLM.getTranslateHandler(this.owner);
        if (translateHandler != null) {
            translateHandler.sendEmptyMessage(1);
        }
    }

    /**
     * A failed translation still yields one result with an empty dst and the recognition
     * transStatus, so every queued sentence gets exactly one reply.
     */
    public void onError(ITS.ITSError error, Object usrTag) {
        RtAsrTranslateLLM.TranslateTask task = (RtAsrTranslateLLM.TranslateTask) usrTag;
        int code = error.getCode();
        String msg = error.getErrMsg();
        String sid = error.getSid();
        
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
            translateHandler.sendEmptyMessage(1);
        }
    }

    private void invokeError(HashMap<String, Object> error) {
        RtAsrTranslateLLM.getFlutterChannel(this.owner).invokeMethod("onRtAsrResult", error);
    }

    private void invokeResult(HashMap<String, Object> result) {
        RtAsrTranslateLLM.getFlutterChannel(this.owner).invokeMethod("onRtAsrResult", result);
    }
}
