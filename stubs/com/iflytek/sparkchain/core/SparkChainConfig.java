// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): the set-up settings.
package com.iflytek.sparkchain.core;

/**
 * Each setter stores its value and returns this config; SparkChain.init needs appID, apiKey and
 * apiSecret.
 */
public class SparkChainConfig {
    String appID;
    String apiKey;
    String apiSecret;
    String uid;
    String logPath;
    int logLevel;

    public static SparkChainConfig builder() {
        return new SparkChainConfig();
    }

    public SparkChainConfig appID(String appID) {
        this.appID = appID;
        return this;
    }

    public SparkChainConfig apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public SparkChainConfig apiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
        return this;
    }

    public SparkChainConfig uid(String uid) {
        this.uid = uid;
        return this;
    }

    public SparkChainConfig logPath(String logPath) {
        this.logPath = logPath;
        return this;
    }

    public SparkChainConfig logLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }
}
