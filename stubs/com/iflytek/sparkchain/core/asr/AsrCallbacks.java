// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): recognition callbacks.
package com.iflytek.sparkchain.core.asr;

public interface AsrCallbacks {
    void onResult(ASR.ASRResult result, Object usrTag);

    void onError(ASR.ASRError error, Object usrTag);

    void onBeginOfSpeech();

    void onEndOfSpeech();
}
