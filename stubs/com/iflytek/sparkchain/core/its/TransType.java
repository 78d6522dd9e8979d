// Stand-in for the SparkChain cloud speech SDK (a cloud service, not served): translation engines.
package com.iflytek.sparkchain.core.its;

public enum TransType {
    ITRANS,
    NIUTRANS
}
