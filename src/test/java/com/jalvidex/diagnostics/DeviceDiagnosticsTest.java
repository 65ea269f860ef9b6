/*
 * Robolectric tests of the DeviceDiagnostics plugin, covering each feature in turn: loading from
 * the manifest, frame-rate surface callbacks, display-mode choice, the consent-gated device code,
 * the exit-info report and crash log, memory snapshots with the one-worker sampler, and the export
 * that runs only in the probe package. Before each test, a fresh activity and plugin are created.
 * After it, the default uncaught-exception handler in place when the test instance was built is
 * restored, because collect_exit_info chains a handler of its own. Background work is awaited by
 * polling is_collecting or read_memory_snapshot for up to 10 seconds.
 */
package com.jalvidex.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiagnosticsTest {
    /** An app whose package is the perf probe's. */
    public static class ProbeActivity extends Activity {
        @Override public Context getApplicationContext() {
            return new ContextWrapper(super.getApplicationContext()) {
                @Override public String getPackageName() { return "com.jalvidex.perfprobe"; }
            };
        }
    }

    private final Thread.UncaughtExceptionHandler savedHandler =
            Thread.getDefaultUncaughtExceptionHandler();
    private Activity activity;
    private DeviceDiagnostics plugin;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(Activity.class);
        plugin = new DeviceDiagnostics(new Godot(activity));
    }

    @After
    public void restoreHandler() {
        // Without this, the handler chained by collect_exit_info would stay installed and keep
        // writing crash logs into an earlier test's directory.
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    @Test
    public void godotLoaderCreatesThePluginFromTheManifest() throws Exception {
        // This is the same lookup that GodotHostExample.run performs, done here for the one
        // DeviceDiagnostics entry.
        ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
                activity.getPackageName(), PackageManager.GET_META_DATA);
        assertEquals("com.jalvidex.diagnostics", activity.getPackageName());
        String name = info.metaData.getString("org.godotengine.plugin.v2.DeviceDiagnostics");
        GodotPlugin loaded = (GodotPlugin) Class.forName(name)
                .getConstructor(Godot.class).newInstance(new Godot(activity));
        assertEquals("DeviceDiagnostics", loaded.getPluginName());
    }

    @Test
    public void frameRateGivesEachSurfaceOneCallbackUntilDestroy() {
        FrameLayout root = new FrameLayout(activity);
        GodotHostExample.RenderView render = new GodotHostExample.RenderView(activity);
        root.addView(render);
        activity.setContentView(root);
        // Each request of 90 logs requested=90 and then surface_applied=90. The 75 adds no log
        // line, and resuming later adds one more surface_applied=90, which gives the five entries
        // below.
        plugin.request_frame_rate(90);
        plugin.request_frame_rate(90);
        plugin.request_frame_rate(75);
        // Repeated requests must not add a second callback to a holder that already has one.
        assertEquals(1, render.holder.getCallbacks().size());
        // A plain SurfaceView added after the requests, whose holder is Robolectric's fake,
        // reached through shadowOf; only resume can hook it.
        SurfaceView late = new SurfaceView(activity);
        root.addView(late);
        plugin.onMainResume();
        ShadowSurfaceView.FakeSurfaceHolder lateHolder = shadowOf(late).getFakeSurfaceHolder();
        assertEquals(1, lateHolder.getCallbacks().size());
        // 75 is ignored, so resuming applies 90 again.
        assertEquals(List.of("requested=90", "surface_applied=90", "requested=90",
                "surface_applied=90", "surface_applied=90"), frameRateLog());
        // Destroy must remove the callback from every holder it hooked, both the early one and the
        // late one.
        plugin.onMainDestroy();
        assertTrue(render.holder.getCallbacks().isEmpty());
        assertTrue(lateHolder.getCallbacks().isEmpty());
    }

    @Test
    public void matchingDisplayModeTakesTheCurrentSizeUntilAFrameRateRequest() {
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // Modes 1 to 3 match the current size at 60, 90 and 120 Hz. Mode 4 is also 90 Hz but 8
        // pixels wider, so a request for 90 must pick mode 2, not mode 4.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, width, height, 60f), new Display.Mode(2, width, height, 90f),
                new Display.Mode(3, width, height, 120f), new Display.Mode(4, width + 8, height, 90f));
        plugin.request_matching_display_mode(90);
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
        plugin.request_frame_rate(60);
        // A plain frame-rate request resets the preference to 0, which means no preferred mode.
        assertEquals(0, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void deviceCodeNeedsConsentAndAnUnsharedAndroidId() {
        plugin.set_privacy_consent(true);
        // With consent on but no ID stored yet, the code is still empty.
        assertEquals("", plugin.redemption_device_code());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        // The expected code is fixed for this ID, so any change to how the code is derived fails
        // here.
        assertEquals("A6776977CEAA12E225B1F5D4732956719", plugin.redemption_device_code());
        plugin.set_privacy_consent(false);
        assertEquals("", plugin.redemption_device_code());
        plugin.set_privacy_consent(true);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                "9774d56d682e549c");
        // Even with consent on, this ID must give an empty code; the test name treats it as a
        // shared ID.
        assertEquals("", plugin.redemption_device_code());
    }

    @Test
    public void exitReportListsFiveExitsAndCopiesTwoCappedTraces() throws Exception {
        int nativeCrash = ApplicationExitInfo.REASON_CRASH_NATIVE;
        // The history lists the last one added first.
        addExit(ApplicationExitInfo.REASON_EXIT_SELF, 0);
        addExit(ApplicationExitInfo.REASON_CRASH, 0);
        addExit(13, 0);
        addExit(nativeCrash, 10);
        addExit(ApplicationExitInfo.REASON_ANR, 10);
        // Listed newest first, the six exits are: native crash with 2,097,153 bytes, ANR with 10,
        // native crash with 10, reason 13, java crash, and exit self. The report keeps the newest
        // five, so exit self is dropped.
        addExit(nativeCrash, 2_097_153);
        File directory = new File(activity.getFilesDir(), "reports");
        plugin.collect_exit_info(directory.getPath());
        awaitReport();
        JSONArray exits = new JSONObject(read(new File(directory, "android-exit-info.json")))
                .getJSONArray("exits");
        assertEquals(5, exits.length());
        List<String> names = new ArrayList<>();
        for (int index = 0; index < exits.length(); index++) {
            names.add(exits.getJSONObject(index).getString("reason_name"));
        }
        // Reason 13 has no name in the report, so it appears as other_13.
        assertEquals(List.of("native_crash", "not_responding", "native_crash", "other_13",
                "java_crash"), names);
        assertEquals("exit-trace-0.pb", exits.getJSONObject(0).getString("trace_file"));
        assertTrue(exits.getJSONObject(0).getBoolean("trace_capped_at_2mb"));
        // The source is one byte over 2 MiB, so the copy stops at exactly 2,097,152 bytes and is
        // flagged as capped.
        assertEquals(2_097_152, new File(directory, "exit-trace-0.pb").length());
        // The ANR trace is copied with a .log extension, while the native crash trace gets .pb.
        assertEquals("exit-trace-1.log", exits.getJSONObject(1).getString("trace_file"));
        assertFalse(exits.getJSONObject(1).getBoolean("trace_capped_at_2mb"));
        // The third exit has a 10-byte trace, but only two traces are copied, so it gets no
        // trace_file and no file is written.
        assertFalse(exits.getJSONObject(2).has("trace_file"));
        assertFalse(new File(directory, "exit-trace-2.pb").exists());
    }

    @Test
    public void exitReportRefusesDirectoriesOutsideTheFilesDir() {
        File files = activity.getFilesDir();
        // The cases are: the cache dir, the files dir itself, a sibling whose path begins with the
        // files dir's path text, and a path that climbs out through "..". Each one must be
        // refused.
        File[] refused = {new File(activity.getCacheDir(), "reports"), files,
                new File(files.getParentFile(), "files2"),
                new File(files, "reports/../../escaped")};
        for (File directory : refused) {
            plugin.collect_exit_info(directory.getPath());
            // A refusal is synchronous: collecting never starts, so there is nothing to await.
            assertFalse(plugin.is_collecting());
        }
        // The files dir already exists, so only the other refused paths are checked for creation;
        // the files dir is checked for a stray report two lines below.
        assertFalse(refused[0].exists() || refused[2].exists());
        assertFalse(new File(files.getParentFile(), "escaped").exists());
        assertFalse(new File(files, "android-exit-info.json").exists());
        // A refused request must leave the default uncaught handler untouched.
        assertEquals(savedHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void crashLogIsWrittenBeforeThePreviousHandlerRuns() throws Exception {
        List<Throwable> received = new ArrayList<>();
        // This handler is installed before collect_exit_info, so the plugin chains onto it as the
        // previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> received.add(error));
        File directory = new File(activity.getFilesDir(), "reports");
        plugin.collect_exit_info(directory.getPath());
        awaitReport();
        RuntimeException error = new RuntimeException("game script failed");
        Thread game = new Thread(() -> { throw error; }, "game-script");
        game.start();
        game.join();
        String log = read(new File(directory, "java-crash.log"));
        assertTrue(log.contains(" thread=game-script\n"));
        assertTrue(log.contains("java.lang.RuntimeException: game script failed"));
        // The earlier handler receives the very same throwable, once, after the log has been
        // written.
        assertEquals(List.of(error), received);
    }

    @Test
    public void memorySnapshotCarriesSystemMemory() throws Exception {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 123_456_789L;
        info.lowMemory = true;
        // The plugin reads these values from ActivityManager, so the snapshot must report the same
        // available bytes and low-memory flag.
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        JSONObject snapshot = new JSONObject(plugin.memory_snapshot());
        assertEquals(123_456_789L, snapshot.getLong("system_available_bytes"));
        assertTrue(snapshot.getBoolean("system_low_memory"));
        assertTrue(snapshot.getLong("native_heap_bytes") > 0);
        // Under Robolectric, the process PSS is expected to be 0.
        assertEquals(0, snapshot.getInt("process_pss_kb"));
    }

    @Test
    public void memorySamplerRunsOneWorkerAtATimeAndClosesOnDestroy() throws Exception {
        // With no async sample taken yet, reading a snapshot reports unavailable.
        assertEquals("unavailable", status(plugin.read_memory_snapshot()));
        assertEquals("pending", status(plugin.memory_snapshot_async()));
        // A second call while the first sample is pending starts no second worker; the sequence
        // numbers below prove this.
        plugin.memory_snapshot_async();
        JSONObject first = awaitSample(plugin);
        assertEquals("complete", first.getString("sample_status"));
        assertEquals(1, first.getInt("sample_sequence"));
        assertTrue(first.has("system_available_bytes"));
        // Once a sample is complete, a call returns that last sample (sequence 1) while starting
        // the next one, which becomes sequence 2.
        assertEquals(1, new JSONObject(plugin.memory_snapshot_async()).getInt("sample_sequence"));
        assertEquals(2, awaitSample(plugin).getInt("sample_sequence"));
        plugin.onMainDestroy();
        assertEquals("closed", status(plugin.memory_snapshot_async()));
        assertTrue(new JSONObject(plugin.read_memory_snapshot()).getBoolean("sampler_closed"));
        // A sample that completes after destroy is dropped.
        DeviceDiagnostics closing = new DeviceDiagnostics(new Godot(activity));
        closing.memory_snapshot_async();
        closing.onMainDestroy();
        // The sample started before destroy finishes afterwards and is discarded, so the status
        // stays closed.
        assertEquals("closed", status(awaitSample(closing).toString()));
    }

    @Test
    public void probeExportRunsOnlyInTheProbeAndCopiesEachArtifactOnItsOwn() throws Exception {
        write(new File(activity.getFilesDir(), "perf-results.json"), "abc");
        assertEquals("probe_package_required",
                new JSONObject(plugin.export_probe_artifacts()).getString("error"));
        DeviceDiagnostics probe = new DeviceDiagnostics(
                new Godot(Robolectric.setupActivity(ProbeActivity.class)));
        JSONArray files = new JSONObject(probe.export_probe_artifacts()).getJSONArray("files");
        // With the runtime log missing, only that entry carries an error, and entry 0 is still
        // copied, because each artifact is copied on its own.
        assertFalse(files.getJSONObject(1).getString("error").isEmpty());
        assertFalse(files.getJSONObject(1).has("sha256"));
        write(new File(activity.getFilesDir(), "diagnostics/runtime-current.log"), "abc");
        JSONObject result = new JSONObject(probe.export_probe_artifacts());
        assertEquals("", result.getString("error"));
        for (int index = 0; index < 2; index++) {
            JSONObject file = result.getJSONArray("files").getJSONObject(index);
            assertEquals("", file.getString("error"));
            assertEquals(3, file.getLong("size"));
            // The expected digest is the SHA-256 of the three bytes "abc" written above.
            assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                    file.getString("sha256"));
            assertEquals("abc", read(new File(file.getString("path"))));
        }
        // The runtime log is copied under the "performance" external files dir, keeping its file
        // name.
        assertEquals(new File(activity.getExternalFilesDir("performance"), "runtime-current.log"),
                new File(result.getJSONArray("files").getJSONObject(1).getString("path")));
    }

    private List<String> frameRateLog() {
        // The BFFrameRate messages, in the order they were logged.
        return ShadowLog.getLogsForTag("BFFrameRate").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Each call adds the newest exit. A traceBytes of 0 attaches no trace stream.
     */
    private void addExit(int reason, int traceBytes) {
        ApplicationExitInfoBuilder exit = ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason).setProcessName(activity.getPackageName());
        if (traceBytes > 0) {
            // Short reads, as from a pipe, so that a read can cross the 2 MiB cap.
            exit.setTraceInputStream(new ByteArrayInputStream(new byte[traceBytes]) {
                @Override public synchronized int read(byte[] buffer, int offset, int length) {
                    // At most 1000 bytes come back per read. After 2097 reads, 2,097,000 bytes are
                    // in, so the next read crosses the cap and must be trimmed to 152 bytes.
                    return super.read(buffer, offset, Math.min(length, 1000));
                }
            });
        }
        shadowOf(activity.getSystemService(ActivityManager.class))
                .addApplicationExitInfo(exit.build());
    }

    private void awaitReport() throws InterruptedException {
        // Collection runs in the background; the report is finished once is_collecting turns
        // false.
        await(() -> !plugin.is_collecting());
    }

    private static JSONObject awaitSample(DeviceDiagnostics sampled) throws Exception {
        // This matches the exact text "sample_pending":true, so it relies on the JSON being
        // written without spaces.
        await(() -> !sampled.read_memory_snapshot().contains("\"sample_pending\":true"));
        return new JSONObject(sampled.read_memory_snapshot());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds. The assert checks the condition once more, so a
        // timeout fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    private static String status(String json) throws Exception {
        return new JSONObject(json).getString("sample_status");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parents, such as the diagnostics dir for the runtime log.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
