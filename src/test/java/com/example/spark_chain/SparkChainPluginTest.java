/*
 * Runs the plugin end to end through DartSide, which attaches it to an engine, sends method calls
 * on the spark_chain channel and keeps the calls the plugin makes back, per method. Each test
 * calls methods with argument maps built by args. It then waits, through await or replies, until
 * enough callbacks such as onAsrResult, onTtsResult or onRtAsrResult have arrived. Audio comes
 * from tone, whose tone and silence lengths reappear in the recognition results, and Opus input is
 * made with Engine.encode. The denoise init result is static plugin state, so the test that sets
 * it resets it in finally.
 */
package com.example.spark_chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.spark_chain.asr.ASRMode;

import com.iflytek.iflyse.SEEngine;
import com.pelvolin.voice.Engine;
import com.telvotor.audioassistant.DartSide;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SparkChainPluginTest {
    private static final String CH = "spark_chain";
    private DartSide dart;

    @Before
    public void attach() {
        // A new plugin for each test keeps one test's sessions and events out of the next.
        dart = DartSide.attach(new SparkChainPlugin());
    }

    /**
     * Takes alternating keys and values, so args("a", 1, "b", 2) gives {a=1, b=2}; an odd count
     * throws.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** 16 kHz 16-bit PCM: a tone of hz (0: silence) for ms, then 400 ms of silence. */
    private static void tone(ByteArrayOutputStream out, int hz, int ms, int amplitude) {
        // There are 16 samples per ms at 16 kHz, so tone(out, 300, 600, …) writes (600 + 400) × 16
        // = 16000 samples, which is 32000 bytes and one second.
        for (int i = 0; i < (ms + 400) * 16; i++) {
            // An amplitude of 16384 is half of full scale, and hz 0 gives sin 0, which is silence.
            short s = i < ms * 16 ? (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 16000)) : 0;
            // write(int) keeps the low 8 bits, so each sample goes out low byte first, then high
            // byte: little-endian.
            out.write(s);
            out.write(s >> 8);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> maps(String method) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (DartSide.Event e : dart.events(CH, method)) {
            found.add((Map<String, Object>) e.arguments);
        }
        return found;
    }

    /**
     * The failure message lists every collected event, so a missing callback can be traced.
     */
    private List<Map<String, Object>> await(String method, int count) {
        assertTrue(method + " x" + count + ": " + dart.events,
                dart.waitUntil(() -> maps(method).size() >= count, 20_000));
        return maps(method);
    }

    @Test
    public void getPlatformVersion() {
        // The answer carries the release string of the Android version that Robolectric emulates.
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, dart.success(CH, "getPlatformVersion", null));
    }

    @Test
    public void initSdkStartsTheRefusedDenoiseInitAndUnInitUndoesIt() {
        // initSDK answers 0 before the denoise authorisation finishes; the result then arrives as
        // ERROR_NOT_AUTHORIZED, since authorisation is refused here.
        assertEquals(0, dart.success(CH, "initSDK", args("uid", "user-1")));
        assertTrue(dart.waitUntil(() -> SparkChainPlugin.getDenoiseInitResult() == SEEngine.ERROR_NOT_AUTHORIZED, 10_000));
        assertEquals(0, dart.success(CH, "unInitSDK", null));
        assertEquals(-1, SparkChainPlugin.getDenoiseInitResult());
        // A second unInitSDK has nothing to undo and answers -1.
        assertEquals(-1, dart.success(CH, "unInitSDK", null));
    }

    @Test
    public void asrAnswersFromTheAudioWrittenRawAndOpus() {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        tone(pcm, 300, 600, 16384);
        assertEquals(0, dart.success(CH, "asrInit", null));
        // Writing before asrStart still answers 0; the refusal comes as an onAsrError callback
        // with code -1000.
        assertEquals(0, dart.success(CH, "asrWrite", args("data", pcm.toByteArray())));
        assertEquals(-1000, await("onAsrError", 1).get(0).get("code"));

        assertEquals(0, dart.success(CH, "asrStart", args("lan", "zh_cn", "aue", "raw", "eos", 2000)));
        dart.success(CH, "asrWrite", args("data", pcm.toByteArray()));
        dart.success(CH, "asrCommit", null);
        Map<String, Object> raw = await("onAsrResult", 1).get(0);
        // Status 2 marks the final result of the utterance.
        assertEquals(2, raw.get("status"));
        // 600 ms of a tone at half scale (-9 dBFS) and 400 ms of silence: -11 dBFS over 1 s.
        assertEquals("zh_cn mandarin: 1000 ms of speech at -11 dBFS", raw.get("data"));

        dart.idle(300); // the first utterance's onEndOfSpeech
        // The same PCM is written with aue opus-wb. Only the level's leading -1 is checked, so a
        // level slightly off the raw run's -11 still passes.
        dart.success(CH, "asrStart", args("lan", "zh_cn", "aue", "opus-wb", "eos", 2000));
        dart.success(CH, "asrWrite", args("data", pcm.toByteArray()));
        dart.success(CH, "asrCommit", null);
        // Index 1 is this second session's result; index 0 is the raw one.
        String opus = (String) await("onAsrResult", 2).get(1).get("data");
        assertTrue(opus, opus.startsWith("zh_cn mandarin: 1000 ms of speech at -1"));
    }

    @Test
    public void asrResultPostedBeforeReleaseStillReachesFlutter() throws InterruptedException {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        tone(pcm, 300, 600, 16384);
        // ASRMode is driven directly on a channel of the same engine, so release can be placed
        // between the posting and the delivery of a result.
        ASRMode asr = new ASRMode();
        MethodChannel channel = new MethodChannel(dart.engine.getDartExecutor(), CH);
        asr.initASR(channel);
        assertEquals(0, asr.startAsr(channel, "zh_cn", "raw", 2000, "mandarin"));
        asr.write(pcm.toByteArray());
        asr.commitAsr();
        // Waits at most 2000 × 5 ms = 10 s, until the main looper holds a queued message, which is
        // the posted result.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5);
        }
        // release comes after the result was posted but before the looper runs it; await then
        // drains the looper, and the result must still arrive.
        asr.release();
        assertEquals(2, await("onAsrResult", 1).get(0).get("status"));
    }

    @Test
    public void translateChoosesTheEngineByPairAndReportsErrors() {
        assertEquals(0, dart.success(CH, "translateInit", null));
        // Both requests go out before any answer. Results are expected in request order, each dst
        // being the target code in parentheses before the source text.
        dart.success(CH, "translateStart", args("from", "cn", "to", "en", "data", "你好", "userinfo", "u1"));
        dart.success(CH, "translateStart", args("from", "en", "to", "ja", "data", "hello", "userinfo", "u2"));
        List<Map<String, Object>> results = await("onTranslateResult", 2);
        assertEquals("(en) 你好", results.get(0).get("dst"));
        assertEquals("u1", results.get(0).get("userinfo"));
        assertEquals("(ja) hello", results.get(1).get("dst"));
        assertEquals("en", results.get(1).get("from"));
        // Empty text is answered as onTranslateError, still tagged with the request's userinfo.
        dart.success(CH, "translateStart", args("from", "en", "to", "ja", "data", "", "userinfo", "u3"));
        assertEquals("u3", await("onTranslateError", 1).get(0).get("userinfo"));
    }

    @Test
    public void ttsAnswersAnIdAndSendsTheAudioTaggedDecodingOpus() {
        Map<String, Object> raw = args("vcn", "xiaoyan", "aue", "raw", "pitch", 50, "speed", 50, "volume", 50,
                "text", "ab", "tag", "t1", "decode", 0);
        // ttsStart answers the new synthesis id: 1 here and 2 for the next request.
        assertEquals(1, dart.success(CH, "ttsStart", raw));
        // Two callbacks come back: status 1 carries audio, and status 2 ends the synthesis and
        // carries the tag.
        List<Map<String, Object>> chunks = await("onTtsResult", 2);
        assertEquals(1, chunks.get(0).get("status"));
        assertEquals(2, chunks.get(1).get("status"));
        assertEquals("t1", chunks.get(1).get("tag"));
        assertEquals(6400, ((byte[]) chunks.get(0).get("data")).length);

        Map<String, Object> opus = new HashMap<>(raw);
        // Copies the raw request and overrides the encoding, text, tag and decode flag. With
        // decode 1, the Opus audio reaches Flutter with the same 6400-byte length as the raw
        // chunk.
        opus.putAll(args("aue", "opus-wb", "text", "c", "tag", "t2", "decode", 1));
        assertEquals(2, dart.success(CH, "ttsStart", opus));
        Map<String, Object> decoded = await("onTtsResult", 3).get(2);
        assertEquals(2, decoded.get("id"));
        assertEquals(6400, ((byte[]) decoded.get("data")).length);
        assertEquals(0, dart.success(CH, "ttsStop", null));
    }

    @Test
    public void autoRtAsrDropsSentencesInNeitherLanguage() {
        // Three sentences of 400 ms tone and 400 ms silence, at 200, 700 and 400 Hz; the 700 Hz
        // one is in neither cn nor en and gives no result.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        tone(pcm, 200, 400, 16000);
        tone(pcm, 700, 400, 16000);
        tone(pcm, 400, 400, 16000);
        Map<String, Object> type = args("type", "autoRtAsr");
        assertEquals(0, dart.success(CH, "rtAsrStart", args("type", "autoRtAsr", "from", "cn", "to", "en", "aue", "raw")));
        dart.success(CH, "rtAsrWrite", args("type", "autoRtAsr", "data", pcm.toByteArray()));
        dart.success(CH, "rtAsrStop", type);
        // The stop answers an empty last result (status 3) after the sentences.
        List<Map<String, Object>> results = await("onRtAsrResult", 3);
        // Hence the second result is sentence 3, detected as en.
        assertEquals("cn", results.get(0).get("detectedLang"));
        assertEquals("en", results.get(1).get("detectedLang"));
        assertTrue((String) results.get(1).get("data"), ((String) results.get(1).get("data")).startsWith("sentence 3,"));
        assertEquals(3, results.get(2).get("status"));

        // Opus ("opus-wb") is passed on to the SDK and recognised as the PCM is.
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        tone(two, 200, 400, 16000);
        tone(two, 400, 400, 16000);
        assertEquals(0, dart.success(CH, "rtAsrStart", args("type", "autoRtAsr", "from", "cn", "to", "en", "aue", "opus-wb")));
        // Engine.encode turns the PCM into 20 ms Opus packets, each behind a 2-byte big-endian
        // length.
        dart.success(CH, "rtAsrWrite", args("type", "autoRtAsr", "data", Engine.encode(two.toByteArray())));
        // Results accumulate across sessions, so indices 3 and 4 are the Opus session's two
        // sentences; no stop follows, so no status 3 result is awaited.
        results = await("onRtAsrResult", 5);
        assertEquals(List.of("cn", "en"), List.of(results.get(3).get("detectedLang"), results.get(4).get("detectedLang")));
        assertTrue(dart.events(CH, "onRtAsrError").isEmpty());
    }

    /** The results that carry a translation reply (dst set), in order. */
    private List<Map<String, Object>> replies(int count) {
        // Waits like await, but counts only results that have dst set.
        assertTrue(dart.events.toString(), dart.waitUntil(() -> replyList().size() >= count, 20_000));
        return replyList();
    }

    private List<Map<String, Object>> replyList() {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> m : maps("onRtAsrResult")) {
            // A failed translation sets dst to "", which is not null, so its reply is still
            // counted.
            if (m.get("dst") != null) {
                found.add(m);
            }
        }
        return found;
    }

    @Test
    public void translatingRtAsrRepliesOncePerSentenceInOrderAlsoWhenTranslationFails() {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Unlike autoRtAsr, rtAsr keeps the 700 Hz sentence, so all three sentences get replies.
        for (int hz : new int[] {200, 400, 700}) {
            tone(pcm, hz, 400, 16000);
        }
        dart.success(CH, "rtAsrStart", args("type", "rtAsr", "from", "cn", "to", "en", "aue", "raw"));
        dart.success(CH, "rtAsrWrite", args("type", "rtAsr", "data", pcm.toByteArray()));
        List<Map<String, Object>> ok = replies(3);
        for (int i = 0; i < 3; i++) {
            String data = (String) ok.get(i).get("data");
            assertTrue(data, data.startsWith("sentence " + (i + 1) + ","));
            assertEquals("(en) " + data, ok.get(i).get("dst"));
            assertEquals(2, ok.get(i).get("transStatus"));
        }
        // Source and target the same: the translation fails and each sentence still gets its reply.
        dart.success(CH, "rtAsrStart", args("type", "rtAsr", "from", "en", "to", "en", "aue", "raw"));
        dart.success(CH, "rtAsrWrite", args("type", "rtAsr", "data", pcm.toByteArray()));
        // Counts are cumulative across sessions on the same plugin, so replies 3 to 5 belong to
        // the second session.
        List<Map<String, Object>> failed = replies(6).subList(3, 6);
        for (int i = 0; i < 3; i++) {
            assertTrue(((String) failed.get(i).get("data")).startsWith("sentence " + (i + 1) + ","));
            assertEquals("", failed.get(i).get("dst"));
        }
        // Opus ("opus-wb"): two sentences, each with its translation.
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        tone(two, 200, 400, 16000);
        tone(two, 400, 400, 16000);
        dart.success(CH, "rtAsrStart", args("type", "rtAsr", "from", "cn", "to", "en", "aue", "opus-wb"));
        dart.success(CH, "rtAsrWrite", args("type", "rtAsr", "data", Engine.encode(two.toByteArray())));
        List<Map<String, Object>> opus = replies(8).subList(6, 8);
        for (int i = 0; i < 2; i++) {
            String data = (String) opus.get(i).get("data");
            // Only the leading 4 of the length after the comma is checked, matching the 400 ms
            // tones while allowing for a small difference after the Opus round trip.
            assertTrue(data, data.startsWith("sentence " + (i + 1) + ", 4"));
            assertEquals("(en) " + data, opus.get(i).get("dst"));
        }
    }

    @Test
    public void translatingRtAsrDenoisesWhenTheDenoiseInitSucceeded() {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        tone(pcm, 300, 600, 800); // quiet: a sentence to the recogniser, noise to the gate
        tone(pcm, 300, 400, 16000);
        // Sets the static init result to 0, as a successful denoise authorisation would; finally
        // restores -1 so later tests start unauthorised.
        SparkChainPlugin.setDenoiseInitResult(0);
        try {
            dart.success(CH, "rtAsrStart", args("type", "rtAsr", "from", "cn", "to", "en", "aue", "raw"));
            dart.success(CH, "rtAsrWrite", args("type", "rtAsr", "data", pcm.toByteArray()));
            // With denoising on, the quiet 600 ms tone is dropped, so the first sentence is the
            // loud 400 ms one.
            assertTrue((String) replies(1).get(0).get("data"), ((String) replies(1).get(0).get("data")).startsWith("sentence 1, 400 ms"));
        } finally {
            SparkChainPlugin.setDenoiseInitResult(-1);
        }
    }
}
