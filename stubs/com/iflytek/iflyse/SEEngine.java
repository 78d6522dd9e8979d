// Stand-in for the iFlytek speech enhancement engine (a licensed native library, not served); its licence check always refuses.
package com.iflytek.iflyse;

import android.content.Context;

/**
 * writeAudio takes a window of samples, each 16-bit little-endian in a 4-byte slot, and answers
 * the window's newer half as 16-bit PCM, silenced when the window's level is under the gate.
 */
public final class SEEngine {
    public static final int ERROR_NOT_AUTHORIZED = 20001;

    private static final int GATE_RMS = 1000;

    private SEEngine() {
    }

    /** The licence check: this build holds no licence, so it always refuses. */
    public static int auth(Context context, String uid) {
        return ERROR_NOT_AUTHORIZED;
    }

    public static byte[] writeAudio(byte[] block) {
        int n = block.length / 4;
        short[] samples = new short[n];
        double squares = 0;
        for (int i = 0; i < n; i++) {
            samples[i] = (short) ((block[4 * i] & 0xff) | (block[4 * i + 1] << 8));
            squares += (double) samples[i] * samples[i];
        }
        boolean open = n > 0 && Math.sqrt(squares / n) >= GATE_RMS;
        byte[] out = new byte[(n - n / 2) * 2];
        for (int i = n / 2, o = 0; i < n; i++, o += 2) {
            short s = open ? samples[i] : 0;
            out[o] = (byte) s;
            out[o + 1] = (byte) (s >> 8);
        }
        return out;
    }

    public static void destroy() {
    }
}
