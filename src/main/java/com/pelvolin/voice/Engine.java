package com.pelvolin.voice;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;

/**
 * Opus codec (concentus) for 16-bit little-endian PCM, shared by the whole app.
 * encode cuts the PCM into 20 ms frames (the last one padded with silence) and returns the
 * Opus packets one after another, each behind its length as 2 bytes big-endian; decode reads
 * that layout back into PCM. Until create is called the codec runs at 16000 Hz mono.
 * Codec failures and malformed input throw IllegalArgumentException.
 */
public final class Engine {
    private static final int MAX_PACKET = 1275;

    private static int sampleRate;
    private static int channels;
    private static OpusEncoder encoder;
    private static OpusDecoder decoder;

    private Engine() {
    }

    /** (Re)creates the codec; answers 0, or -1 for settings Opus does not support. */
    public static synchronized int create(int sampleRate, int channels) {
        try {
            OpusEncoder enc = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
            OpusDecoder dec = new OpusDecoder(sampleRate, channels);
            encoder = enc;
            decoder = dec;
            Engine.sampleRate = sampleRate;
            Engine.channels = channels;
            return 0;
        } catch (OpusException e) {
            return -1;
        }
    }

    public static synchronized byte[] encode(byte[] pcm) {
        if (encoder == null) {
            create(16000, 1);
        }
        int frameSamples = sampleRate / 50;
        short[] frame = new short[frameSamples * channels];
        byte[] packet = new byte[MAX_PACKET];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = pcm.length / 2;
        for (int pos = 0; pos < total; pos += frame.length) {
            for (int i = 0; i < frame.length; i++) {
                int s = pos + i;
                frame[i] = s < total ? (short) ((pcm[2 * s] & 0xff) | (pcm[2 * s + 1] << 8)) : 0;
            }
            int len;
            try {
                len = encoder.encode(frame, 0, frameSamples, packet, 0, packet.length);
            } catch (OpusException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            out.write(len >> 8);
            out.write(len);
            out.write(packet, 0, len);
        }
        return out.toByteArray();
    }

    public static synchronized byte[] decode(byte[] opus) {
        if (decoder == null) {
            create(16000, 1);
        }
        // Room for the longest Opus packet, 120 ms.
        short[] samples = new short[sampleRate * 120 / 1000 * channels];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos + 2 <= opus.length) {
            int len = ((opus[pos] & 0xff) << 8) | (opus[pos + 1] & 0xff);
            pos += 2;
            if (len > opus.length - pos) {
                throw new IllegalArgumentException("truncated Opus packet");
            }
            int n;
            try {
                n = decoder.decode(opus, pos, len, samples, 0, samples.length / channels, false);
            } catch (OpusException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            pos += len;
            for (int i = 0; i < n * channels; i++) {
                out.write(samples[i]);
                out.write(samples[i] >> 8);
            }
        }
        return out.toByteArray();
    }
}
