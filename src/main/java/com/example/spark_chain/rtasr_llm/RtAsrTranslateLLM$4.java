package com.example.spark_chain.rtasr_llm;

import java.util.HashMap;

/**
 * AudioDenoiseProcessor.OnDenoiseCallback 的实现：将降噪后的音频写入识别
 */
class RtAsrTranslateLLM$4 implements AudioDenoiseProcessor.OnDenoiseCallback {
    final RtAsrTranslateLLM owner;

    public RtAsrTranslateLLM$4(RtAsrTranslateLLM owner) {
        this.owner = owner;
    }

    public static void dispatchDenoiseError(RtAsrTranslateLLM$4 callback, HashMap<String, Object> error) {
        callback.invokeDenoiseError(error);
    }

    public static void dispatchDenoiseComplete(RtAsrTranslateLLM$4 callback, HashMap<String, Object> result) {
        callback.invokeDenoiseComplete(result);
    }

    /**
     * Receives denoised audio. Null or empty output writes nothing.
     */
    public void onDenoiseComplete(byte[] denoisedData) {
        if (denoisedData != null && denoisedData.length > 0) {
            // Writes this buffer without a copy, unlike the direct path in write.
            int ret = RtAsrTranslateLLM.getRTASR(this.owner).write(denoisedData);
            if (ret != 0 && RtAsrTranslateLLM.getFlutterChannel(this.owner) != null) {
                HashMap<String, Object> wrap = new HashMap<>();
                wrap.put("code", ret);
                wrap.put("msg", "rtasr write error");
                wrap.put("sid", "");
                wrap.put("type", "error");
                wrap.put("userTag", "");
                // Both modes send the map to onRtAsrError. Mode 0 here and mode 1 in
                // onDenoiseError only pick the route.
                this.owner.mHandler.post(new DenoiseCallbackDispatcher(this, wrap, 0));
            }
        }
    }

    /**
     * Denoising failed, so the original audio is written instead and recognition continues.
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
