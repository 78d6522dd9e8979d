// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): service regions.
package com.iflytek.sparkchain.core.asr;

public enum RegionType {
    CN_LLM_TYPE
}
