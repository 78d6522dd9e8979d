// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): the "opus-wb" audio
// that recognition takes, decoded for the ASR and RTASR stand-ins.
package com.iflytek.sparkchain.core;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;

/** Opus packets, each behind a 2-byte big-endian length, decoded to 16-bit little-endian mono PCM. */
public final class OpusWb {
    private final OpusDecoder decoder;
    private final short[] pcm;

    public OpusWb(int sampleRate) throws OpusException {
        decoder = new OpusDecoder(sampleRate, 1);
        pcm = new short[sampleRate * 120 / 1000];
    }

    /** The PCM of the packets written, or null when they are not well-formed Opus. */
    public byte[] decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        try {
            while (pos + 2 <= data.length) {
                int len = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
                pos += 2;
                if (len > data.length - pos) {
                    return null;
                }
                int n = decoder.decode(data, pos, len, pcm, 0, pcm.length, false);
                pos += len;
                for (int i = 0; i < n; i++) {
                    out.write(pcm[i]);
                    out.write(pcm[i] >> 8);
                }
            }
        } catch (OpusException e) {
            return null;
        }
        return out.toByteArray();
    }
}
