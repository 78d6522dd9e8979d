// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): synthesis results and errors.
package com.iflytek.sparkchain.core.tts;

import com.iflytek.sparkchain.core.SparkChainError;

public class TTS {
    public static class TTSResult {
        private final byte[] data;
        private final int status;
        private final int ced;
        private final String sid;

        TTSResult(byte[] data, int status, int ced, String sid) {
            this.data = data;
            this.status = status;
            this.ced = ced;
            this.sid = sid;
        }

        public byte[] getData() {
            return data;
        }

        public int getLen() {
            return data.length;
        }

        public int getStatus() {
            return status;
        }

        /** How many characters of the text the audio so far covers. */
        public int getCed() {
            return ced;
        }

        public String getSid() {
            return sid;
        }
    }

    public static class TTSError extends SparkChainError {
        TTSError(int code, String errMsg, String sid) {
            super(code, errMsg, sid);
        }
    }
}
