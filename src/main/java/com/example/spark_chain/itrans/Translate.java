package com.example.spark_chain.itrans;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.sparkchain.core.its.ITS;
import com.iflytek.sparkchain.core.its.ITSCallbacks;
import com.iflytek.sparkchain.core.its.TransType;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Text translation. Results reach Flutter as onTranslateResult, errors as onTranslateError,
 * posted to the main thread; the userinfo of each start comes back in its map.
 */
public class Translate {
    private ITS mITS;
    private MethodChannel flutterChannel;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final ITSCallbacks mITSCallbacks = new ITSCallbacks() {
        @Override
        public void onResult(ITS.ITSResult result, Object usrTag) {
            Map<String, Object> map = new HashMap<>();
            map.put("src", result.getTransResult().getSrc());
            map.put("dst", result.getTransResult().getDst());
            map.put("from", result.getFrom());
            map.put("to", result.getTo());
            map.put("status", result.getStatus());
            map.put("sid", result.getSid());
            map.put("userinfo", usrTag);
            map.put("type", "result");
            send("onTranslateResult", map);
        }

        @Override
        public void onError(ITS.ITSError error, Object usrTag) {
            Map<String, Object> map = new HashMap<>();
            map.put("code", error.getCode());
            map.put("msg", error.getErrMsg());
            map.put("sid", error.getSid());
            map.put("userinfo", usrTag);
            map.put("type", "error");
            send("onTranslateError", map);
        }
    };

    public void init(TransType type) {
        mITS = new ITS(type);
        mITS.registerCallbacks(mITSCallbacks);
    }

    public int start(MethodChannel channel, String from, String to, String text, String userInfo) {
        flutterChannel = channel;
        mITS.fromlanguage(from);
        mITS.tolanguage(to);
        int ret = mITS.arun(text, userInfo);
        if (ret != 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("code", ret);
            map.put("msg", "translate start error");
            map.put("sid", "");
            map.put("userinfo", userInfo);
            map.put("type", "error");
            send("onTranslateError", map);
        }
        return ret;
    }

    private void send(String method, Map<String, Object> map) {
        MethodChannel channel = flutterChannel;
        if (channel != null) {
            mHandler.post(() -> channel.invokeMethod(method, map));
        }
    }
}
