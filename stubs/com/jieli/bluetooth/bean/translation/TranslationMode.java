// Stand-in for the JieLi RCSP SDK (a device, not served): a translation mode (0: none) and its audio format.
package com.jieli.bluetooth.bean.translation;

/**
 * Fields are fixed except recordingStrategy, which a chaining setter changes in place and only
 * toString reads.
 */
public class TranslationMode {
    private final int mode;
    private final int audioType;
    private final int channel;
    private final int sampleRate;
    private int recordingStrategy;

    public TranslationMode(int mode, int audioType, int channel, int sampleRate) {
        this.mode = mode;
        this.audioType = audioType;
        this.channel = channel;
        this.sampleRate = sampleRate;
    }

    public TranslationMode setRecordingStrategy(int recordingStrategy) {
        this.recordingStrategy = recordingStrategy;
        return this;
    }

    public int getMode() { return mode; }
    public int getAudioType() { return audioType; }
    public int getChannel() { return channel; }
    public int getSampleRate() { return sampleRate; }

    @Override
    public String toString() {
        return "TranslationMode{mode=" + mode + ", audioType=" + audioType + ", channel=" + channel
                + ", sampleRate=" + sampleRate + ", recordingStrategy=" + recordingStrategy + "}";
    }
}
