// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): online speech synthesis.
package com.iflytek.sparkchain.core.tts;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * aRun answers on the SDK's own thread with one chunk of 16 kHz 16-bit mono PCM a character: a
 * tone whose pitch comes from the voice, the character and pitch, its length from speed (200 ms
 * at 50) and its loudness from volume; spaces are silence. The last chunk has status 2, the
 * others 1. With aue "opus-wb" each chunk is Opus, 20 ms packets each behind a 2-byte big-endian
 * length. stop ends the synthesis under way.
 */
public class OnlineTTS extends TTS {
    public static final int ERROR_EMPTY_TEXT = 10401;
    public static final int ERROR_BAD_AUE = 10402;
    public static final int ERROR_ENCODE = 10403;

    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SparkChain-TTS");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger SESSIONS = new AtomicInteger();
    private static final int RATE = 16000;
    private static final int FRAME = RATE / 50;

    private String vcn;
    private String aue = "raw";
    private int speed = 50;
    private int pitch = 50;
    private int volume = 50;
    private int bgs;
    private int sfl;
    private volatile TTSCallbacks callbacks;
    private final AtomicInteger run = new AtomicInteger();

    public OnlineTTS(String vcn) {
        this.vcn = vcn;
    }

    public void vcn(String vcn) {
        this.vcn = vcn;
    }

    public void aue(String aue) {
        this.aue = aue;
    }

    public void speed(int speed) {
        this.speed = speed;
    }

    public void pitch(int pitch) {
        this.pitch = pitch;
    }

    public void volume(int volume) {
        this.volume = volume;
    }

    /**
     * bgs and sfl are stored but never used in this stub.
     */
    public void bgs(int bgs) {
        this.bgs = bgs;
    }

    public void sfl(int sfl) {
        this.sfl = sfl;
    }

    public void registerCallbacks(TTSCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public int aRun(String text, Object userContext) {
        if (text == null || text.isEmpty()) {
            return ERROR_EMPTY_TEXT;
        }
        final boolean opus = "opus-wb".equals(aue);
        if (!opus && !"raw".equals(aue)) {
            return ERROR_BAD_AUE;
        }
        final int id = run.incrementAndGet();
        final String sid = "tts" + SESSIONS.incrementAndGet();
        // vcn only picks a base pitch for the tones here, unlike the real service, where it
        // chooses the speaker's voice.
        final int voice = 100 + 10 * Math.floorMod(vcn == null ? 0 : vcn.hashCode(), 8);
        final int frames = Math.max(1, 10 * 100 / (50 + Math.max(0, speed)));
        final double amplitude = 32767.0 * Math.min(100, Math.max(0, volume)) / 100;
        final double pitchFactor = (50 + Math.max(0, pitch)) / 100.0;
        CALLBACKS.execute(() -> {
            OpusEncoder encoder = null;
            try {
                if (opus) {
                    encoder = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                }
                for (int c = 0; c < text.length(); c++) {
                    char ch = text.charAt(c);
                    // Each character becomes a plain sine tone, or silence for whitespace, unlike
                    // the real service, which returns synthesized speech for the text.
                    double hz = Character.isWhitespace(ch) ? 0 : (voice + 5 * (ch % 64)) * pitchFactor;
                    short[] pcm = new short[frames * FRAME];
                    for (int i = 0; i < pcm.length; i++) {
                        pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / RATE));
                    }
                    byte[] data = opus ? encode(encoder, pcm) : bytes(pcm);
                    TTSCallbacks cb = callbacks;
                    if (run.get() != id) {
                        return;
                    }
                    if (cb != null) {
                        cb.onResult(new TTSResult(data, c == text.length() - 1 ? 2 : 1, c + 1, sid), userContext);
                    }
                }
            } catch (OpusException e) {
                TTSCallbacks cb = callbacks;
                if (cb != null) {
                    cb.onError(new TTSError(ERROR_ENCODE, e.getMessage(), sid), userContext);
                }
            }
        });
        return 0;
    }

    public void stop() {
        run.incrementAndGet();
    }

    private static byte[] bytes(short[] pcm) {
        byte[] out = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            out[2 * i] = (byte) pcm[i];
            out[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return out;
    }

    private static byte[] encode(OpusEncoder encoder, short[] pcm) throws OpusException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] packet = new byte[1275];
        for (int pos = 0; pos < pcm.length; pos += FRAME) {
            int len = encoder.encode(pcm, pos, FRAME, packet, 0, packet.length);
            out.write(len >> 8);
            out.write(len);
            out.write(packet, 0, len);
        }
        return out.toByteArray();
    }
}
