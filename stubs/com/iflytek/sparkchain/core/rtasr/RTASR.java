// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): real-time recognition.
package com.iflytek.sparkchain.core.rtasr;

import com.iflytek.sparkchain.core.OpusWb;
import com.iflytek.sparkchain.core.SparkChainError;

import com.iflytek.sparkchain.core.asr.RegionType;

import io.github.jaredmdobson.concentus.OpusException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Takes 16-bit PCM ("pcm_s16le", the default), or Opus ("opus-wb", packets each behind a 2-byte
 * big-endian length, decoded as the ASR stand-in does), and cuts it into sentences at 300 ms of silence.
 * Each sentence is answered with status 2, the one pending at stop with status 3 (an empty one
 * when nothing is pending), data.ls true. The text tells the sentence's number, length and pitch;
 * its language ("lg") is the one set through lang, or with an "auto..." lang is told from the
 * pitch: under 250 Hz cn, under 500 Hz en, under 1000 Hz ja, else ko. With a target language the
 * transResult carries the sentence translated. Callbacks come on the SDK's own thread.
 */
public class RTASR {
    public static final int ERROR_NOT_STARTED = 10201;
    public static final int ERROR_BAD_ENCODING = 10202;

    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SparkChain-RTASR");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger SESSIONS = new AtomicInteger();
    private static final int VOICE_RMS = 300;
    private static final int SENTENCE_END_MS = 300;

    private final String apiKey;
    private final RegionType region;
    private final Map<String, String> params = new HashMap<>();
    private String lang;
    private String transType;
    private int transStrategy;
    private String targetLang;
    private int vadMdn;
    private volatile RTASRCallbacks callbacks;

    private boolean running;
    private Object usrTag;
    private String sid;
    private int sampleRate;
    private int frameSamples;
    private OpusWb opus;
    private byte[] pending = new byte[0];
    private int sentences;
    // The sentence being heard.
    private long voiced;
    private long silence;
    private int crossings;
    private short last;

    public RTASR(String apiKey) {
        this(apiKey, null);
    }

    public RTASR(String apiKey, RegionType region) {
        // apiKey is stored but never read in this stub, so no key is checked, unlike the real SDK,
        // which uses it to reach the recognition service.
        this.apiKey = apiKey;
        this.region = region;
    }

    public void registerCallbacks(RTASRCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setParams(String key, String value) {
        params.put(key, value);
        if ("lang".equals(key)) {
            lang = value;
        }
    }

    public void lang(String lang) {
        this.lang = lang;
    }

    public void vadMdn(int vadMdn) {
        this.vadMdn = vadMdn;
    }

    public void transType(String transType) {
        this.transType = transType;
    }

    public void transStrategy(int transStrategy) {
        this.transStrategy = transStrategy;
    }

    public void targetLang(String targetLang) {
        this.targetLang = targetLang;
    }

    public synchronized int start(Object usrTag) {
        String encoding = params.get("audio_encode");
        if (encoding != null && !"pcm_s16le".equals(encoding) && !"opus-wb".equals(encoding)) {
            return ERROR_BAD_ENCODING;
        }
        String rate = params.get("samplerate");
        sampleRate = rate == null ? 16000 : Integer.parseInt(rate);
        opus = null;
        if ("opus-wb".equals(encoding)) {
            try {
                opus = new OpusWb(sampleRate);
            } catch (OpusException e) {
                return ERROR_BAD_ENCODING;
            }
        }
        frameSamples = sampleRate / 50;
        this.usrTag = usrTag;
        sid = "rta" + SESSIONS.incrementAndGet();
        pending = new byte[0];
        sentences = 0;
        clearSentence();
        running = true;
        return 0;
    }

    public synchronized int write(byte[] data) {
        if (!running) {
            return ERROR_NOT_STARTED;
        }
        if (opus != null) {
            data = opus.decode(data);
            if (data == null) {
                return ERROR_BAD_ENCODING;
            }
        }
        byte[] all = new byte[pending.length + data.length];
        System.arraycopy(pending, 0, all, 0, pending.length);
        System.arraycopy(data, 0, all, pending.length, data.length);
        int frameBytes = frameSamples * 2;
        int pos = 0;
        for (; pos + frameBytes <= all.length; pos += frameBytes) {
            frame(all, pos);
        }
        pending = Arrays.copyOfRange(all, pos, all.length);
        return 0;
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (voiced > 0) {
            answer(3);
        } else {
            post(result("", 3, "", 0));
        }
    }

    private void frame(byte[] pcm, int offset) {
        double squares = 0;
        int frameCrossings = 0;
        short previous = last;
        for (int i = 0; i < frameSamples; i++) {
            short s = (short) ((pcm[offset + 2 * i] & 0xff) | (pcm[offset + 2 * i + 1] << 8));
            squares += (double) s * s;
            if ((s >= 0) != (previous >= 0)) {
                frameCrossings++;
            }
            previous = s;
        }
        last = previous;
        if (Math.sqrt(squares / frameSamples) >= VOICE_RMS) {
            voiced += frameSamples;
            crossings += frameCrossings;
            silence = 0;
        } else if (voiced > 0) {
            silence += frameSamples;
            if (silence * 1000 / sampleRate >= SENTENCE_END_MS) {
                answer(2);
            }
        }
    }

    private void answer(int status) {
        sentences++;
        int ms = (int) (voiced * 1000 / sampleRate);
        int hz = (int) (crossings * (long) sampleRate / (2 * voiced));
        String lg = lang == null || lang.isEmpty() || lang.startsWith("auto")
                ? hz < 250 ? "cn" : hz < 500 ? "en" : hz < 1000 ? "ja" : "ko"
                : lang;
        // The text only describes the sentence by its number, length and pitch, unlike the real
        // service, which returns the words it recognized; lg here comes from the pitch rule or
        // from lang, not from the speech.
        String text = String.format(Locale.ROOT, "sentence %d, %d ms at %d Hz", sentences, ms, hz);
        clearSentence();
        post(result(text, status, lg, sentences));
    }

    private void clearSentence() {
        voiced = 0;
        silence = 0;
        crossings = 0;
    }

    private RtAsrResult result(String text, int status, String lg, int segment) {
        String raw;
        try {
            JSONObject cw = new JSONObject().put("w", text).put("lg", lg);
            JSONObject ws = new JSONObject().put("cw", new JSONArray().put(cw));
            JSONObject rt = new JSONObject().put("ws", new JSONArray().put(ws));
            JSONObject st = new JSONObject().put("rt", new JSONArray().put(rt));
            JSONObject data = new JSONObject().put("cn", new JSONObject().put("st", st))
                    .put("ls", status == 3).put("seg_id", segment);
            raw = new JSONObject().put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TransResult trans = targetLang == null || targetLang.isEmpty() || text.isEmpty()
                ? new TransResult(null, null, 0)
                : new TransResult(text, "(" + targetLang + ") " + text, status);
        return new RtAsrResult(text, raw, status, sid, trans);
    }

    private void post(RtAsrResult result) {
        final Object tag = usrTag;
        CALLBACKS.execute(() -> {
            RTASRCallbacks cb = callbacks;
            if (cb != null) {
                cb.onResult(result, tag);
            }
        });
    }

    public static class RtAsrResult {
        private final String data;
        private final String rawResult;
        private final int status;
        private final String sid;
        private final TransResult transResult;

        RtAsrResult(String data, String rawResult, int status, String sid, TransResult transResult) {
            this.data = data;
            this.rawResult = rawResult;
            this.status = status;
            this.sid = sid;
            this.transResult = transResult;
        }

        public String getData() {
            return data;
        }

        public String getRawResult() {
            return rawResult;
        }

        public int getStatus() {
            return status;
        }

        public String getSid() {
            return sid;
        }

        public TransResult getTransResult() {
            return transResult;
        }
    }

    public static class TransResult {
        private final String src;
        private final String dst;
        private final int status;

        TransResult(String src, String dst, int status) {
            this.src = src;
            this.dst = dst;
            this.status = status;
        }

        public String getSrc() {
            return src;
        }

        public String getDst() {
            return dst;
        }

        public int getStatus() {
            return status;
        }
    }

    public static class RtAsrError extends SparkChainError {
        RtAsrError(int code, String errMsg, String sid) {
            super(code, errMsg, sid);
        }
    }
}
