// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): text translation callbacks.
package com.iflytek.sparkchain.core.its;

public interface ITSCallbacks {
    void onResult(ITS.ITSResult result, Object usrTag);

    void onError(ITS.ITSError error, Object usrTag);
}
