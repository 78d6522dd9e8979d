// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): SDK set-up.
package com.iflytek.sparkchain.core;

import android.content.Context;
import android.text.TextUtils;

public class SparkChain {
    /** init's answer for a config without app id, key or secret. */
    public static final int ERROR_INVALID_CONFIG = 18001;

    private static final SparkChain INSTANCE = new SparkChain();

    private SparkChainConfig config;

    public static SparkChain getInst() {
        return INSTANCE;
    }

    public synchronized int init(Context context, SparkChainConfig config) {
        if (context == null || config == null || TextUtils.isEmpty(config.appID)
                || TextUtils.isEmpty(config.apiKey) || TextUtils.isEmpty(config.apiSecret)) {
            return ERROR_INVALID_CONFIG;
        }
        this.config = config;
        return 0;
    }

    public synchronized int unInit() {
        config = null;
        return 0;
    }
}
