package com.example.spark_chain.tts;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.sparkchain.core.tts.OnlineTTS;
import com.iflytek.sparkchain.core.tts.TTSCallbacks;
import com.pelvolin.voice.Engine;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Online speech synthesis. Each start answers a new id; its audio reaches Flutter in order as
 * onTtsResult maps carrying the start's tag and id (status 2 on the last), errors as onTtsError.
 * With aue "opus-wb" and decode 1 the audio is decoded to PCM through Engine first.
 */
public class TTS {
    private OnlineTTS mOnlineTTS;
    private MethodChannel flutterChannel;
    private int lastId = 0;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** What the callbacks need to label one start's audio. */
    private static final class Session {
        final int id;
        final String tag;
        final boolean decode;

        Session(int id, String tag, boolean decode) {
            this.id = id;
            this.tag = tag;
            this.decode = decode;
        }
    }

    private final TTSCallbacks mTTSCallbacks = new TTSCallbacks() {
        @Override
        public void onResult(OnlineTTS.TTSResult result, Object usrTag) {
            Session session = (Session) usrTag;
            try {
                byte[] data = result.getData();
                if (session.decode && data.length > 0) {
                    data = Engine.decode(data);
                }
                Map<String, Object> map = new HashMap<>();
                map.put("data", data);
                map.put("len", data.length);
                map.put("status", result.getStatus());
                map.put("ced", result.getCed());
                map.put("sid", result.getSid());
                map.put("tag", session.tag);
                map.put("id", session.id);
                map.put("type", "result");
                send("onTtsResult", map);
            } catch (Exception e) {
                sendError(session, -1, "TTS result error: " + e.getMessage(), result.getSid());
            }
        }

        @Override
        public void onError(OnlineTTS.TTSError error, Object usrTag) {
            sendError((Session) usrTag, error.getCode(), error.getErrMsg(), error.getSid());
        }
    };

    public int start(MethodChannel channel, String vcn, String aue, int pitch, int speed, int volume,
                     String text, String tag, int decode) {
        flutterChannel = channel;
        if (mOnlineTTS == null) {
            mOnlineTTS = new OnlineTTS(vcn);
            mOnlineTTS.registerCallbacks(mTTSCallbacks);
        }
        mOnlineTTS.vcn(vcn);
        mOnlineTTS.aue(aue);
        mOnlineTTS.pitch(pitch);
        mOnlineTTS.speed(speed);
        mOnlineTTS.volume(volume);
        Session session = new Session(++lastId, tag, decode == 1 && "opus-wb".equals(aue));
        int ret = mOnlineTTS.aRun(text, session);
        if (ret != 0) {
            sendError(session, ret, "TTS start error", "");
        }
        return session.id;
    }

    public void stop() {
        if (mOnlineTTS != null) {
            mOnlineTTS.stop();
        }
    }

    private void sendError(Session session, int code, String msg, String sid) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        map.put("sid", sid);
        map.put("tag", session.tag);
        map.put("id", session.id);
        map.put("type", "error");
        send("onTtsError", map);
    }

    private void send(String method, Map<String, Object> map) {
        MethodChannel channel = flutterChannel;
        if (channel != null) {
            mHandler.post(() -> channel.invokeMethod(method, map));
        }
    }
}
