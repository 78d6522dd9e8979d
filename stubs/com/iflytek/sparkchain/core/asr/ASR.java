// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): speech recognition.
package com.iflytek.sparkchain.core.asr;

import com.iflytek.sparkchain.core.OpusWb;
import com.iflytek.sparkchain.core.SparkChainError;

import io.github.jaredmdobson.concentus.OpusException;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One utterance per start. Audio is 16-bit PCM, or for "opus-wb" Opus packets each behind a
 * 2-byte big-endian length. stop(false) answers one final result (status 2) describing the audio
 * written (its length and level), then onEndOfSpeech; stop(true) cancels without answering.
 * Callbacks come on the SDK's own thread.
 */
public class ASR {
    public static final int ERROR_NOT_STARTED = 10101;
    public static final int ERROR_BAD_AUDIO = 10102;
    public static final int ERROR_NO_AUDIO = 10103;

    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SparkChain-ASR");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger SESSIONS = new AtomicInteger();

    private final String language;
    private final String domain;
    private String accent;
    private int vadEos;
    private String dwa;
    private volatile AsrCallbacks callbacks;

    private boolean running;
    private String sid;
    private int sampleRate;
    private OpusWb opus;
    private long samples;
    private double sumSquares;

    public ASR(String language, String domain, String accent) {
        this.language = language;
        this.domain = domain;
        this.accent = accent;
    }

    public void registerCallbacks(AsrCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void accent(String accent) {
        this.accent = accent;
    }

    public void vadEos(int vadEos) {
        this.vadEos = vadEos;
    }

    public void dwa(String dwa) {
        this.dwa = dwa;
    }

    public synchronized int start(AudioAttributes attributes) {
        sampleRate = attributes.sampleRate;
        opus = null;
        if ("opus-wb".equals(attributes.encoding)) {
            try {
                opus = new OpusWb(sampleRate);
            } catch (OpusException e) {
                return ERROR_BAD_AUDIO;
            }
        }
        sid = "asr" + SESSIONS.incrementAndGet();
        samples = 0;
        sumSquares = 0;
        running = true;
        return 0;
    }

    public synchronized int write(byte[] data) {
        if (!running) {
            return ERROR_NOT_STARTED;
        }
        byte[] pcm = opus == null ? data : opus.decode(data);
        if (pcm == null) {
            return ERROR_BAD_AUDIO;
        }
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            add((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
        }
        return 0;
    }

    private void add(short sample) {
        samples++;
        sumSquares += (double) sample * sample;
    }

    public synchronized int stop(boolean cancel) {
        if (!running) {
            return ERROR_NOT_STARTED;
        }
        running = false;
        if (cancel) {
            return 0;
        }
        final String sessionSid = sid;
        if (samples == 0) {
            CALLBACKS.execute(() -> {
                AsrCallbacks cb = callbacks;
                if (cb != null) {
                    cb.onError(new ASRError(ERROR_NO_AUDIO, "no audio written", sessionSid), null);
                }
            });
            return 0;
        }
        int ms = (int) (samples * 1000 / sampleRate);
        double rms = Math.sqrt(sumSquares / samples);
        int db = rms < 1 ? -96 : (int) Math.round(20 * Math.log10(rms / 32768));
        // This stub answers a line built from the language, accent, length and level of the audio
        // written, where the cloud recognizer answers the words it heard: 16000 samples at 16 kHz
        // with an RMS of 3277 give "… 1000 ms of speech at -20 dBFS".
        String text = String.format(Locale.ROOT, "%s %s: %d ms of speech at %d dBFS", language, accent, ms, db);
        final ASRResult result = new ASRResult(0, ms, 2, text, sessionSid);
        CALLBACKS.execute(() -> {
            AsrCallbacks cb = callbacks;
            if (cb != null) {
                cb.onResult(result, null);
                cb.onEndOfSpeech();
            }
        });
        return 0;
    }

    public static class ASRResult {
        private final int begin;
        private final int end;
        private final int status;
        private final String bestMatchText;
        private final String sid;

        ASRResult(int begin, int end, int status, String bestMatchText, String sid) {
            this.begin = begin;
            this.end = end;
            this.status = status;
            this.bestMatchText = bestMatchText;
            this.sid = sid;
        }

        public int getBegin() {
            return begin;
        }

        public int getEnd() {
            return end;
        }

        public int getStatus() {
            return status;
        }

        public String getBestMatchText() {
            return bestMatchText;
        }

        public String getSid() {
            return sid;
        }
    }

    public static class ASRError extends SparkChainError {
        ASRError(int code, String errMsg, String sid) {
            super(code, errMsg, sid);
        }
    }
}
