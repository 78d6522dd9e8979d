// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): text translation.
package com.iflytek.sparkchain.core.its;

import com.iflytek.sparkchain.core.SparkChainError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * arun answers later, on the SDK's own thread: onResult (status 3) with src the text and dst the
 * text marked with the target language, or onError for an empty text, no target language or a
 * target language equal to the source language.
 */
public class ITS {
    public static final int ERROR_EMPTY_TEXT = 10301;
    public static final int ERROR_NO_TARGET = 10302;
    public static final int ERROR_SAME_LANGUAGE = 10303;

    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SparkChain-ITS");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger SESSIONS = new AtomicInteger();

    private final TransType type;
    private volatile ITSCallbacks callbacks;
    private String from;
    private String to;

    public ITS(TransType type) {
        this.type = type;
    }

    public void registerCallbacks(ITSCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void fromlanguage(String from) {
        this.from = from;
    }

    public void tolanguage(String to) {
        this.to = to;
    }

    public int arun(String text, Object usrTag) {
        final String sid = "its" + SESSIONS.incrementAndGet();
        final String src = from;
        final String dst = to;
        CALLBACKS.execute(() -> {
            ITSCallbacks cb = callbacks;
            if (cb == null) {
                return;
            }
            if (text == null || text.isEmpty()) {
                cb.onError(new ITSError(ERROR_EMPTY_TEXT, "empty text", sid), usrTag);
            } else if (dst == null || dst.isEmpty()) {
                cb.onError(new ITSError(ERROR_NO_TARGET, "no target language", sid), usrTag);
            } else if (dst.equals(src)) {
                cb.onError(new ITSError(ERROR_SAME_LANGUAGE, "source and target language are the same", sid), usrTag);
            } else {
                // dst is only the text with the target language in brackets in front, unlike the
                // real SDK, which returns the cloud service's translation of the text.
                cb.onResult(new ITSResult(new TransResult(text, "(" + dst + ") " + text), 3, sid, src, dst), usrTag);
            }
        });
        return 0;
    }

    public static class TransResult {
        private final String src;
        private final String dst;

        TransResult(String src, String dst) {
            this.src = src;
            this.dst = dst;
        }

        public String getSrc() {
            return src;
        }

        public String getDst() {
            return dst;
        }
    }

    public static class ITSResult {
        private final TransResult transResult;
        private final int status;
        private final String sid;
        private final String from;
        private final String to;

        ITSResult(TransResult transResult, int status, String sid, String from, String to) {
            this.transResult = transResult;
            this.status = status;
            this.sid = sid;
            this.from = from;
            this.to = to;
        }

        public TransResult getTransResult() {
            return transResult;
        }

        public int getStatus() {
            return status;
        }

        public String getSid() {
            return sid;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }
    }

    public static class ITSError extends SparkChainError {
        ITSError(int code, String errMsg, String sid) {
            super(code, errMsg, sid);
        }
    }
}
