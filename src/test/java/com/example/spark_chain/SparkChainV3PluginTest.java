/*
 * Robolectric tests drive SparkChainV3Plugin through DartSide, sending pigeon host messages on the
 * dev.flutter.pigeon.spark_chain channels and reading the plugin's callbacks from the matching
 * FlutterApi channels. Events build up across a test, so await takes the first n messages and
 * later calls pick the newest ones with subList or an index. The speech helper makes the 16 kHz
 * audio that each ASR and RTASR test writes, and field reaches private plugin state by reflection
 * to check that detaching the engine stops a running ASR engine.
 */
package com.example.spark_chain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import com.iflytek.sparkchain.core.asr.ASR;
import com.telvotor.audioassistant.DartSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SparkChainV3PluginTest {
    /**
     * Each pigeon channel name is this prefix followed by Api.method, for example
     * AsrHostApi.start.
     */
    private static final String P = "dev.flutter.pigeon.spark_chain.";
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own plugin.
     */
    private final SparkChainV3Plugin plugin = new SparkChainV3Plugin();
    private DartSide dart;

    @Before
    public void attach() {
        dart = DartSide.attach(plugin);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so the named field must be declared
     * there and not in a superclass.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private void send(String channel, Object... args) {
        // A pigeon void method that succeeds replies with a one-element list holding null; any
        // error reply fails the assert, which uses the channel name as its message.
        assertEquals(channel, Collections.singletonList(null), dart.send(P + channel, Arrays.asList(args)).value);
    }

    /** The arguments of the first n messages Flutter got on the channel. */
    private List<List<?>> await(String channel, int n) {
        // Polls for up to 20 s and puts every event seen so far in the failure message.
        assertTrue(channel + ": " + dart.events, dart.waitUntil(() -> dart.events(P + channel, null).size() >= n, 20_000));
        List<List<?>> found = new ArrayList<>();
        for (DartSide.Event event : dart.events(P + channel, null)) {
            found.add((List<?>) event.arguments);
        }
        return found;
    }

    /** 16 kHz 16-bit PCM: ms of a tone, then 400 ms of silence. */
    private static byte[] speech(int ms, int hz) {
        // 16 samples per ms at 2 bytes each gives 32 bytes per ms; the tail stays zero.
        // speech(500, 300) is 900 × 32 = 28,800 bytes, and only the first 8,000 samples carry the
        // tone.
        byte[] pcm = new byte[(ms + 400) * 32];
        for (int i = 0; i < ms * 16; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 16000));
            // Little-endian: low byte first, then the high byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    @Test
    public void asrCommitGivesFinalResultAndWriteBeforeStartAnError() {
        send("AsrHostApi.initialize", "a1");
        send("AsrHostApi.start", "a1", Arrays.asList("zh_cn", "mandarin", 2000, "raw"));
        send("AsrHostApi.write", "a1", Collections.singletonList(speech(500, 300)));
        send("AsrHostApi.commit", "a1");
        // The first argument of the first onResult message is the result list itself.
        List<?> result = (List<?>) await("AsrFlutterApi.onResult", 1).get(0).get(0);
        assertEquals(Arrays.asList("a1", 2L, true, null),
                Arrays.asList(result.get(0), result.get(1), result.get(3), result.get(4)));
        // The text counts 900 ms, the tone and the silence together (500 + 400).
        assertTrue(result.toString(), ((String) result.get(2)).startsWith("zh_cn mandarin: 900 ms of speech"));

        send("AsrHostApi.initialize", "a2");
        // Instance a2 is initialized but never started; 640 bytes is 20 ms of 16 kHz 16-bit audio.
        send("AsrHostApi.write", "a2", Collections.singletonList(new byte[640]));
        assertEquals(Arrays.asList("a2", "ASR实例未运行"), await("AsrFlutterApi.onError", 1).get(0));
    }

    @Test
    public void detachStopsTheRunningAsrEngine() throws Exception {
        send("AsrHostApi.initialize", "a1");
        send("AsrHostApi.start", "a1", Arrays.asList("zh_cn", "mandarin", 2000, "raw"));
        Map<?, ?> engines = (Map<?, ?>) field(field(plugin, "asrHandler"), "asrInstances");
        // The engine shows up in the map asynchronously, so the test waits up to 5 s for it.
        assertTrue(dart.waitUntil(() -> engines.containsKey("a1"), 5_000));
        ASR engine = (ASR) engines.get("a1");
        HandlerThread worker = (HandlerThread) field(plugin, "workerThread");
        dart.engine.destroy();
        // Waiting for the worker thread to end means the stop call below sees the state the detach
        // left.
        worker.join(5_000);
        assertEquals(ASR.ERROR_NOT_STARTED, engine.stop(false));
    }

    @Test
    public void rtAsrTranslatesOnlyWithTargetLanguageAndUnknownInstanceReportsIt() {
        for (String id : new String[] {"r1", "r2"}) {
            send("RtAsrHostApi.initialize", id);
            // Only r1 gets a target language; r2 passes null.
            send("RtAsrHostApi.start", id, Arrays.asList("cn", id.equals("r1") ? "en" : null));
            send("RtAsrHostApi.write", id, Collections.singletonList(speech(500, 300)));
            send("RtAsrHostApi.commit", id);
        }
        List<List<?>> results = new ArrayList<>();
        for (List<?> args : await("RtAsrFlutterApi.onResult", 4)) {
            results.add((List<?>) args.get(0));
        }
        for (List<?> r : results) {
            // Slot 5 stays null on every successful result.
            assertNull(r.toString(), r.get(5));
            // The last result of an instance carries 3 in slot 1, true in slot 4 and empty text.
            boolean last = r.get(1).equals(3L);
            assertEquals(last, r.get(4));
            String data = (String) r.get(2);
            assertEquals(r.toString(), last, data.isEmpty());
            // Only r1's non-final results carry a translation, "(en) " followed by the recognized
            // text; all others carry "".
            assertEquals(r.toString(), last || r.get(0).equals("r2") ? "" : "(en) " + data, r.get(3));
        }

        // r3 was never initialized, and its failure comes back as a result rather than on an error
        // channel.
        send("RtAsrHostApi.write", "r3", Collections.singletonList(new byte[640]));
        // The fifth message (index 4) follows the four results above.
        List<?> error = (List<?>) await("RtAsrFlutterApi.onResult", 5).get(4).get(0);
        assertEquals(Arrays.asList("r3", -1L, "", "", true), error.subList(0, 5));
        assertTrue((String) error.get(5), ((String) error.get(5)).contains("RTASR_NOT_INITIALIZED"));
    }

    @Test
    public void ttsSendsChunksEndingWithIsEndAndDecodesOpusWhenAsked() {
        send("TtsHostApi.initialize", "t1");
        // The seventh argument, false here, is the flag that the third start sets to true to get
        // decoded audio.
        send("TtsHostApi.start", "t1", Arrays.asList("ab", "xiaoyan", "raw", 50.0, 50.0, 50.0, false, "tag"));
        List<List<?>> raw = await("TtsFlutterApi.onResult", 2);
        send("TtsHostApi.start", "t1", Arrays.asList("ab", "xiaoyan", "opus-wb", 50.0, 50.0, 50.0, false, "tag"));
        // Events build up, so each start's two messages are taken by position: 0–1 raw, 2–3 opus,
        // 4–5 decoded.
        List<List<?>> opus = await("TtsFlutterApi.onResult", 4).subList(2, 4);
        send("TtsHostApi.start", "t1", Arrays.asList("ab", "xiaoyan", "opus-wb", 50.0, 50.0, 50.0, true, "tag"));
        List<List<?>> decoded = await("TtsFlutterApi.onResult", 6).subList(4, 6);
        for (int i = 0; i < 2; i++) {
            List<?> r = (List<?>) raw.get(i).get(0);
            List<?> d = (List<?>) decoded.get(i).get(0);
            // The first chunk carries 1 and false, the second and last 2 and true.
            assertEquals(Arrays.asList("t1", i == 1 ? 2L : 1L, i == 1), Arrays.asList(r.get(0), r.get(1), r.get(3)));
            assertEquals(r.get(3), d.get(3));
            int pcmLength = ((byte[]) r.get(2)).length;
            assertNotEquals(pcmLength, ((byte[]) ((List<?>) opus.get(i).get(0)).get(2)).length);
            // The opus payload differs in length from raw PCM, but the decoded one matches it byte
            // for byte in length.
            assertEquals(pcmLength, ((byte[]) d.get(2)).length);
        }
        assertTrue(dart.events(P + "TtsFlutterApi.onError", null).isEmpty());
    }

    @Test
    public void translateBothEnginePairsAndUnknownInstanceGetsError() {
        send("TranslateHostApi.initialize", "x1");
        send("TranslateHostApi.translate", "x1", Arrays.asList("你好", "cn", "en", "u1"));
        send("TranslateHostApi.translate", "x1", Arrays.asList("hello", "en", "ja", null));
        List<List<?>> results = await("TranslateFlutterApi.onResult", 2);
        // The text comes back as the target language in parentheses followed by the source text.
        assertEquals(Arrays.asList("x1", 3, "(en) 你好", null), results.get(0).get(0));
        assertEquals(Arrays.asList("x1", 3, "(ja) hello", null), results.get(1).get(0));

        // x2 was never initialized, so the call is answered on onError.
        send("TranslateHostApi.translate", "x2", Arrays.asList("hello", "en", "ja", null));
        assertEquals(Arrays.asList("x2", "实例未初始化"), await("TranslateFlutterApi.onError", 1).get(0));

        // Detached with the engine: the channels have no handler left.
        dart.engine.destroy();
        assertNull(dart.send(P + "TranslateHostApi.initialize", Collections.singletonList("x3")).value);
    }
}
