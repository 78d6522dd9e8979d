package com.example.spark_chain.rtasr;

/** The plain real-time recogniser; the plugin keeps a field of this type but never uses it. */
public class RtAsr {
}
