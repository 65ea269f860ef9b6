/*
 * Exposes device diagnostics and display-rate control to a Godot game through methods the engine
 * calls by name. Frame-rate requests store a target rate and apply it on the UI thread in up to
 * three ways: a display mode, the window's preferred refresh rate, or each SurfaceView's surface.
 * Resume applies the stored rate again. Exit-info collection installs a crash-logging default
 * handler, then writes a JSON report of the device, the package and recent process exits on a
 * background thread. Memory snapshots are taken either directly or through a single-worker sampler
 * whose last result is polled, and a probe export copies two app files to external storage with
 * SHA-256 hashes.
 */
package com.jalvidex.diagnostics;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.os.Trace;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceDiagnostics extends GodotPlugin {
    /**
     * Stays false until set_privacy_consent(true). While it is false, redemption_device_code
     * returns an empty string without reading the device id.
     */
    private volatile boolean privacyConsent;
    /**
     * Only 60, 90 or 120 is ever stored. The field is volatile because engine calls write it and
     * the UI-thread task reads it later.
     */
    private volatile int requestedFrameRate = 60;
    /**
     * Set to true by request_matching_display_mode and to false by request_frame_rate. It decides
     * whether applyFrameRate searches for a matching display mode.
     */
    private volatile boolean preferMatchingDisplayMode;
    /**
     * Records that a nonzero preferredDisplayModeId was last written, so a later plain rate
     * request enters the mode branch once more and writes 0 to clear it.
     */
    private boolean matchingDisplayModeApplied;
    /**
     * Identity-keyed so each SurfaceHolder gets exactly one callback whatever its equals does.
     * onMainDestroy uses the stored callbacks to remove them.
     */
    private final Map<SurfaceHolder, SurfaceHolder.Callback> frameSurfaces =
            new IdentityHashMap<>();

    /**
     * True while an exit-report thread runs. collect_exit_info returns early while it is set, and
     * that thread clears it in its finally block.
     */
    private volatile boolean collecting;
    /**
     * The handler that was default when the crash logger was installed. The logger passes each
     * uncaught exception on to it after writing the log.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Non-null once the logger is installed, so repeated collect_exit_info calls never stack a
     * second logger.
     */
    private Thread.UncaughtExceptionHandler installedHandler;
    /**
     * Created lazily by memory_snapshot_async and guarded by this plugin's monitor.
     */
    private MemorySampler memorySampler;
    /**
     * Once true, memory_snapshot_async answers with a closed status and never creates a new
     * sampler.
     */
    private boolean memorySamplerDestroyed;

    /**
     * Runs the collector on a daemon thread with at most one run in flight and keeps only the
     * latest finished result. request starts a run, and read returns the stored result at once
     * with its age, so callers poll instead of waiting. All state is guarded by the sampler's own
     * monitor.
     */
    private static final class MemorySampler {
        /**
         * A finished JSON payload paired with the elapsed-clock time it completed, used later to
         * compute sample_age_ms.
         */
        private static final class Sample {
            final String json;
            final long ended;
            Sample(String json, long ended) { this.json = json; this.ended = ended; }
        }
        /**
         * Produces the sample body, which must be the text of a single JSON object for the
         * splicing below to work.
         */
        private final Supplier<String> collector;
        /**
         * Monotonic milliseconds used for start, completion and age. The wall clock only stamps
         * sample_time_unix_ms.
         */
        private final LongSupplier elapsed;
        private final LongSupplier wall;
        /**
         * pending is true while a worker runs, and sequence counts the runs started, so the first
         * sample carries sequence 1.
         */
        private boolean pending;
        private boolean closed;
        private long sequence;
        private Sample completed;

        MemorySampler(Supplier<String> collector, LongSupplier elapsed, LongSupplier wall) {
            this.collector = collector;
            this.elapsed = elapsed;
            this.wall = wall;
        }

        /**
         * Ignored while a run is pending or after close. Rapid calls therefore don't pile up
         * threads, and the sequence advances only for runs that start.
         */
        synchronized void request() {
            if (pending || closed) return;
            pending = true;
            // Captured as a final local so the worker reports the number of its own run even if
            // the sequence later advances.
            final long seq = ++sequence;
            Thread worker = new Thread(() -> {
                long started = elapsed.getAsLong();
                long startedWall = wall.getAsLong();
                String body;
                try {
                    body = collector.get();
                    // A body not framed as one object would break the brace splicing below, so it
                    // is replaced by an error object naming the exception class.
                    if (body == null || !body.startsWith("{") || !body.endsWith("}")) {
                        throw new IllegalArgumentException("invalid memory payload");
                    }
                } catch (Exception | LinkageError ex) {
                    body = "{\"collection_error\":\"" + ex.getClass().getName() + "\"}";
                }
                long completedAt = elapsed.getAsLong();
                // Splices metadata in by dropping the closing brace: {"a":1} becomes {"a":1,
                // followed by the fields. An empty {} has length 2 and becomes just {, so no stray
                // leading comma appears.
                String merged = (body.length() > 2)
                        ? (body.substring(0, body.length() - 1) + ",")
                        : "{";
                merged += "\"sample_status\":\"complete\",\"sample_sequence\":" + seq
                        + ",\"sample_time_unix_ms\":" + startedWall
                        + ",\"sample_started_elapsed_ms\":" + started
                        + ",\"sample_completed_elapsed_ms\":" + completedAt
                        + ",\"sample_duration_ms\":" + Math.max(0L, completedAt - started)
                        + "}";
                // Locks the sampler itself because request, read and close all synchronize on it.
                // After close the result is dropped, but pending is still cleared.
                synchronized (MemorySampler.this) {
                    if (!closed) {
                        completed = new Sample(merged, completedAt);
                    }
                    pending = false;
                }
            }, "local-memory-sample");
            // Daemon, so an unfinished sample never keeps the process alive.
            worker.setDaemon(true);
            try {
                worker.start();
            } catch (RuntimeException | LinkageError ex) {
                pending = false;
                completed = new Sample("{\"sample_status\":\"error\","
                                               + "\"collection_error\":\"worker_start\","
                                               + "\"sample_sequence\":" + seq + "}",
                        elapsed.getAsLong());
            }
        }

        /**
         * Until a run finishes, returns a placeholder whose status is closed, pending or
         * unavailable. After that it returns the last result with age, pending and closed flags
         * appended, again by replacing its final brace. For example, a sample finished at elapsed
         * 1000 and read at 1250 gives sample_age_ms 250.
         */
        synchronized String read() {
            Sample current = completed;
            if (current == null) {
                return "{\"sample_status\":\"" +
                       (closed ? "closed" : pending ? "pending" : "unavailable")
                       + "\",\"sample_sequence\":0,\"sample_pending\":" + pending + "}";
            }
            long now = elapsed.getAsLong();
            return current.json.substring(0, current.json.length() - 1)
                    + ",\"sample_age_ms\":" + Math.max(0L, now - current.ended)
                    + ",\"sample_pending\":" + pending
                    + ",\"sampler_closed\":" + closed + "}";
        }

        /**
         * Only marks the sampler closed. A running worker still finishes but its result is
         * discarded, and an earlier result stays readable.
         */
        synchronized void close() { closed = true; }
    }

    public DeviceDiagnostics(Godot godot) {
        super(godot);
    }

    /**
     * Values other than 60, 90 or 120 are ignored silently. This switches to plain rate mode, so a
     * display mode chosen earlier is cleared on the next apply. Applying is posted to the UI
     * thread because it edits window attributes and walks views. Without an activity only the
     * fields change, and onMainResume applies them later.
     */
    @UsedByGodot
    public void request_frame_rate(int framesPerSecond) {
        if (framesPerSecond != 60 && framesPerSecond != 90 && framesPerSecond != 120) return;
        requestedFrameRate = framesPerSecond;
        preferMatchingDisplayMode = false;
        Log.i("BFFrameRate", "requested=" + framesPerSecond);
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(this::applyFrameRate);
    }

    /**
     * Validates like request_frame_rate, but also asks applyFrameRate to pin a display mode with
     * the current resolution at the requested rate.
     */
    @UsedByGodot
    public void request_matching_display_mode(int framesPerSecond) {
        if (framesPerSecond != 60 && framesPerSecond != 90 && framesPerSecond != 120) return;
        requestedFrameRate = framesPerSecond;
        preferMatchingDisplayMode = true;
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(this::applyFrameRate);
    }

    /**
     * Applies up to three layers in order: the display mode id when a matching mode is wanted or
     * one must be cleared, then the window's preferredRefreshRate below Android 11, then the
     * per-surface frame rate of every SurfaceView.
     */
    private void applyFrameRate() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        if (preferMatchingDisplayMode || matchingDisplayModeApplied) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            // Stays 0 when no supported mode matches. Writing 0 means no preference and also
            // clears an earlier choice.
            int matchingModeId = 0;
            if (preferMatchingDisplayMode) {
                // Same resolution, requested refresh rate; prefer the current mode if it matches.
                for (Display.Mode mode : display.getSupportedModes()) {
                    // The 0.1 tolerance admits fractional rates: a 59.94 Hz mode matches 60, while
                    // a 90 Hz mode does not.
                    if (mode.getPhysicalWidth() == current.getPhysicalWidth() &&
                        mode.getPhysicalHeight() == current.getPhysicalHeight() &&
                        Math.abs(mode.getRefreshRate() - requestedFrameRate) < 0.1f
                    ) {
                        matchingModeId = mode.getModeId();
                        // Without this break the last matching mode in the list would win.
                        // Stopping at the current mode avoids a needless mode switch.
                        if (matchingModeId == current.getModeId()) break;
                    }
                }
            }
            WindowManager.LayoutParams displayAttributes =
                    activity.getWindow().getAttributes();
            displayAttributes.preferredDisplayModeId = matchingModeId;
            activity.getWindow().setAttributes(displayAttributes);
            // Stays false after a clear, so later plain requests skip the mode branch entirely.
            matchingDisplayModeApplied = matchingModeId != 0;
            Log.i("BFFrameRate", "matching_mode=" + matchingModeId +
                    " requested=" + requestedFrameRate);
        }
        // From Android 11 on, the rate is set per surface in requestSurfaceRate instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.preferredRefreshRate = requestedFrameRate;
            activity.getWindow().setAttributes(attributes);
        }
        // Runs on every apply, so SurfaceViews added since the last call get registered as well.
        visitFrameSurfaces(activity.getWindow().getDecorView());
    }

    /**
     * Skips below Android 11, where Surface.setFrameRate does not exist, and skips surfaces that
     * are not valid. Exceptions from a surface invalidated during the call are swallowed so the
     * view walk goes on.
     */
    private void requestSurfaceRate(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            surface == null || !surface.isValid()) return;
        try {
            surface.setFrameRate(requestedFrameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            Log.i("BFFrameRate", "surface_applied=" + requestedFrameRate);
        } catch (IllegalStateException | IllegalArgumentException ignored) {}
    }

    /**
     * Depth-first walk from the decor view. A SurfaceView is registered once and gets the current
     * rate at once, and each ViewGroup's children are visited in turn.
     */
    private void visitFrameSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            if (!frameSurfaces.containsKey(holder)) {
                // Surfaces can be recreated or resized, so the rate is reapplied on both create
                // and change. The callback reads requestedFrameRate when it fires, not when it was
                // registered.
                SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
                    public void surfaceCreated(SurfaceHolder surfaceHolder) {
                        requestSurfaceRate(surfaceHolder);
                    }
                    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
                            int height) {
                        requestSurfaceRate(surfaceHolder);
                    }
                    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}
                };
                frameSurfaces.put(holder, callback);
                holder.addCallback(callback);
            }
            requestSurfaceRate(holder);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                visitFrameSurfaces(group.getChildAt(index));
            }
        }
    }

    /**
     * Reapplies the stored settings on each resume, since a request made without an activity only
     * updated fields.
     */
    @Override
    public void onMainResume() {
        applyFrameRate();
    }

    /**
     * Closes the sampler first so no later sample is stored. It then detaches every registered
     * callback and empties the map so nothing still points at the destroyed views.
     */
    @Override
    public void onMainDestroy() {
        closeMemorySampler();
        for (Map.Entry<SurfaceHolder, SurfaceHolder.Callback> entry :
                frameSurfaces.entrySet()) {
            entry.getKey().removeCallback(entry.getValue());
        }
        frameSurfaces.clear();
    }

    @Override
    public String getPluginName() {
        return "DeviceDiagnostics";
    }

    @UsedByGodot
    public void set_privacy_consent(boolean enabled) {
        privacyConsent = enabled;
    }

    /**
     * Returns an empty string without consent, without a usable device id, or on any failure.
     * Otherwise it hashes a fixed prefix plus the id with SHA-256 and writes the first 16 bytes as
     * uppercase hex after the letter A, giving 33 characters. A digest starting 0x0a 0xff gives
     * A0AFF and so on, and the same id always yields the same code.
     */
    @UsedByGodot
    public String redemption_device_code() {
        if (!privacyConsent) return "";
        try {
            String androidId = Settings.Secure.getString(
                getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
            // Skip missing ids and the id shared by many devices.
            if (androidId == null || androidId.isEmpty() ||
                    androidId.equals("9774d56d682e549c")) return "";
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("banners-fields:device:v1:" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder("A");
            for (int index = 0; index < 16; ++index) {
                code.append(String.format(Locale.ROOT, "%02X", digest[index] & 0xff));
            }
            return code.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    @UsedByGodot
    public boolean is_collecting() {
        return collecting;
    }

    /**
     * Synchronized together with the collecting check so two engine calls cannot both start a
     * report. It does nothing if a report is running, if the directory resolves outside the app's
     * files directory, or if the directory cannot be created.
     */
    @UsedByGodot
    public synchronized void collect_exit_info(String requestedDirectory) {
        if (collecting) return;
        final Context context = getContext().getApplicationContext();
        final File directory;
        try {
            // The canonical form resolves .. and symlinks before the prefix test, so a path like
            // files/../cache is judged by where it really points.
            File candidate = new File(requestedDirectory).getCanonicalFile();
            // Only directories inside the app's private files dir are accepted.
            String sandbox = context.getFilesDir().getCanonicalPath() + File.separator;
            // The appended separator demands a real child: a sibling such as files2 fails, and so
            // does the files directory itself.
            if (!candidate.getPath().startsWith(sandbox)) return;
            if (!candidate.isDirectory() && !candidate.mkdirs()) return;
            directory = candidate;
        } catch (IOException ignored) {
            return;
        }
        // The handler captures the first accepted directory, so the crash log always goes there
        // even if later calls name another one.
        if (installedHandler == null) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Each crash rewrites java-crash.log, keeping only the latest one, and errors while
            // writing it are ignored. The exception is then passed on so the earlier crash
            // behaviour still happens.
            installedHandler = (thread, error) -> {
                try (PrintWriter writer = new PrintWriter(
                        new File(directory, "java-crash.log"),
                        StandardCharsets.UTF_8.name())) {
                    writer.println("time_ms=" + System.currentTimeMillis() +
                            " thread=" + thread.getName());
                    error.printStackTrace(writer);
                    writer.flush();
                } catch (Exception ignored) {}
                if (previousHandler != null) previousHandler.uncaughtException(thread, error);
            };
            Thread.setDefaultUncaughtExceptionHandler(installedHandler);
        }
        collecting = true;
        // Builds the report off the calling thread. Any failure while filling it is recorded as
        // collection_error, and whatever was added before is still written.
        Thread thread = new Thread(() -> {
            JSONObject report = new JSONObject();
            try {
                report.put("android_api", Build.VERSION.SDK_INT);
                report.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                report.put("supported_abis", new JSONArray(Build.SUPPORTED_ABIS));
                report.put("process_64bit", android.os.Process.is64Bit());
                report.put("context_package", context.getPackageName());
                report.put("process_pid", android.os.Process.myPid());
                report.put("process_uid", android.os.Process.myUid());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    report.put("current_process", Application.getProcessName());
                }
                report.put(
                    "exit_scope",
                    "Context package history; hosted processes require identity and timestamp correlation");
                PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                report.put("version_name", packageInfo.versionName);
                report.put("version_code", packageInfo.versionCode);
                report.put("collected_at_ms", System.currentTimeMillis());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // ExitReader may also write trace files into the same directory beside the
                    // report.
                    report.put("exits", ExitReader.read(context, directory));
                } else {
                    report.put("limitation", "System exit history requires Android 11 or later");
                }
            } catch (Exception | LinkageError error) {
                try { report.put("collection_error", error.toString()); }
                catch (Exception ignored) {}
            }
            try (FileOutputStream output =
                         new FileOutputStream(new File(directory, "android-exit-info.json"))) {
                // Written with a two-space indent and synced to disk, so the report survives if
                // the process dies shortly after.
                output.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            } catch (Exception ignored) {}
            finally { collecting = false; }
        }, "local-exit-report");
        thread.setDaemon(true);
        thread.start();
    }

    @UsedByGodot
    public String memory_snapshot() {
        // Collects on the calling thread; memory_snapshot_async is the variant that does not wait
        // for collection.
        return collectMemorySnapshot(getContext().getApplicationContext());
    }

    /**
     * Fields are added in order, so an exception leaves the earlier fields plus collection_error.
     * It always returns a JSON object's text, which the sampler's framing check relies on. The
     * trace section is ended in finally so begin and end stay paired.
     */
    private static String collectMemorySnapshot(Context context) {
        JSONObject value = new JSONObject();
        Trace.beginSection("BF.memory_snapshot");
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo systemInfo = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(systemInfo);
            Debug.MemoryInfo processInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(processInfo);
            // PSS is in kilobytes, while the other sizes are in bytes.
            value.put("process_pss_kb", processInfo.getTotalPss());
            value.put("native_heap_bytes", Debug.getNativeHeapAllocatedSize());
            value.put("system_available_bytes", systemInfo.availMem);
            value.put("system_low_memory", systemInfo.lowMemory);
        } catch (Exception | LinkageError error) {
            try { value.put("collection_error", error.toString()); }
            catch (Exception ignored) {}
        } finally {
            Trace.endSection();
        }
        return value.toString();
    }

    @UsedByGodot
    public synchronized String memory_snapshot_async() {
        if (memorySamplerDestroyed) {
            return "{\"sample_status\":\"closed\",\"sample_pending\":false}";
        }
        if (memorySampler == null) {
            final Context context = getContext().getApplicationContext();
            memorySampler = new MemorySampler(
                    () -> collectMemorySnapshot(context),
                    SystemClock::elapsedRealtime,
                    System::currentTimeMillis);
        }
        memorySampler.request();
        return memorySampler.read();
    }

    @UsedByGodot
    public synchronized String read_memory_snapshot() {
        return memorySampler == null
                ? "{\"sample_status\":\"unavailable\",\"sample_pending\":false}"
                : memorySampler.read();
    }

    /**
     * Synchronized with memory_snapshot_async, so no sampler can be created after the flag is set.
     */
    private synchronized void closeMemorySampler() {
        memorySamplerDestroyed = true;
        if (memorySampler != null) memorySampler.close();
    }

    @UsedByGodot
    public String export_probe_artifacts() {
        JSONObject result = new JSONObject();
        try {
            Context context = getContext().getApplicationContext();
            if (!"com.jalvidex.perfprobe".equals(context.getPackageName())) {
                result.put("error", "probe_package_required");
                return result.toString();
            }
            // Null when shared storage is unavailable. That case and a failed mkdirs are both
            // reported through the catch.
            File exportDirectory = context.getExternalFilesDir("performance");
            if (exportDirectory == null
                    || (!exportDirectory.isDirectory() && !exportDirectory.mkdirs())) {
                throw new IOException("external performance directory unavailable");
            }
            JSONArray files = new JSONArray();
            files.put(copyProbeArtifact(context, "perf-results.json",
                    new File(exportDirectory, "perf-results.json")));
            files.put(copyProbeArtifact(context, "diagnostics/runtime-current.log",
                    new File(exportDirectory, "runtime-current.log")));
            result.put("files", files);
            result.put("error", "");
        } catch (Exception | LinkageError error) {
            try { result.put("error", error.toString()); }
            catch (Exception ignored) {}
        }
        return result.toString();
    }

    /**
     * Returns path, source, size and the lowercase SHA-256 hex of the copied bytes, or path,
     * source and the error. The source is canonicalized and must stay inside the files directory.
     */
    private static JSONObject copyProbeArtifact(
            Context context, String sourceName, File output) {
        JSONObject value = new JSONObject();
        File temporary = new File(output.getPath() + ".tmp");
        try {
            File source = new File(context.getFilesDir(), sourceName).getCanonicalFile();
            String root = context.getFilesDir().getCanonicalPath() + File.separator;
            if (!source.getPath().startsWith(root)) {
                throw new IOException("source outside app files");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long byteCount = 0;
            // Copy to a temporary file first, then rename into place.
            try (InputStream input = new FileInputStream(source);
                 FileOutputStream destination = new FileOutputStream(temporary)) {
                // The hash and the byte count are updated from the same buffer as the write, so
                // they describe exactly what was written.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    destination.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    byteCount += read;
                }
                // Synced before the rename so the renamed file already has its content on disk.
                destination.getFD().sync();
            }
            if (!temporary.renameTo(output)) {
                throw new IOException("artifact rename failed");
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            value.put("path", output.getAbsolutePath());
            value.put("source", sourceName);
            value.put("size", byteCount);
            value.put("sha256", hex.toString());
            value.put("error", "");
        } catch (Exception | LinkageError error) {
            try {
                value.put("path", output.getAbsolutePath());
                value.put("source", sourceName);
                value.put("error", error.toString());
            } catch (Exception ignored) {}
            // Removes any partial copy. If none was created, delete simply returns false.
            temporary.delete();
        }
        return value;
    }

    private static final class ExitReader {
        /**
         * Called only from Android 11 up. It asks for the five most recent exits of the package
         * across all its processes (pid 0). Only trace-copy errors are caught per record; any
         * other exception leaves this method and the caller records it, losing the whole exits
         * list.
         */
        static JSONArray read(Context context, File directory) throws Exception {
            ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> records =
                    manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5);
            JSONArray result = new JSONArray();
            int traceCount = 0;
            for (ApplicationExitInfo record : records) {
                JSONObject item = new JSONObject();
                item.put("timestamp_ms", record.getTimestamp());
                item.put("reason", record.getReason());
                item.put("reason_name", reasonName(record.getReason()));
                item.put("status", record.getStatus());
                item.put("description", record.getDescription());
                item.put("importance", record.getImportance());
                item.put("pss_kb", record.getPss());
                item.put("rss_kb", record.getRss());
                item.put("process", record.getProcessName());
                item.put("pid", record.getPid());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    item.put("matches_current_process_name",
                        Application.getProcessName().equals(record.getProcessName()));
                }
                // Save at most two native crash / ANR traces, each capped at 2 MB.
                if ((record.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || record.getReason() == ApplicationExitInfo.REASON_ANR)
                        && traceCount < 2) {
                    // traceCount grows only when a stream exists, so records without a trace don't
                    // use up the two slots. Files are numbered exit-trace-0 and exit-trace-1, with
                    // .pb for native crashes and .log for ANRs.
                    try (InputStream input = record.getTraceInputStream()) {
                        if (input != null) {
                            String extension = record.getReason() ==
                                    ApplicationExitInfo.REASON_CRASH_NATIVE ? ".pb" : ".log";
                            File trace = new File(directory, "exit-trace-" + traceCount + extension);
                            try (FileOutputStream destination = new FileOutputStream(trace)) {
                                byte[] buffer = new byte[8192];
                                int total = 0;
                                int size;
                                // Each read asks for at most the remaining budget, so total never
                                // passes 2_097_152. For example, with 2_090_000 bytes written, the
                                // next read asks for at most 7_152.
                                while (total < 2_097_152 &&
                                        (size = input.read(buffer, 0, Math.min(buffer.length,
                                                2_097_152 - total))) > 0) {
                                    destination.write(buffer, 0, size);
                                    total += size;
                                }
                                // Also true for a trace of exactly 2 MB, where nothing was cut
                                // off.
                                item.put("trace_capped_at_2mb", total == 2_097_152);
                            }
                            item.put("trace_file", trace.getName());
                            traceCount++;
                        }
                    } catch (Exception traceError) {
                        item.put("trace_error", traceError.toString());
                    }
                }
                result.put(item);
            }
            return result;
        }

        static String reasonName(int reason) {
            switch (reason) {
                case ApplicationExitInfo.REASON_ANR: return "not_responding";
                case ApplicationExitInfo.REASON_CRASH: return "java_crash";
                case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native_crash";
                case ApplicationExitInfo.REASON_EXIT_SELF: return "exit_self";
                case ApplicationExitInfo.REASON_LOW_MEMORY: return "low_memory_kill";
                case ApplicationExitInfo.REASON_SIGNALED: return "signal";
                case ApplicationExitInfo.REASON_USER_REQUESTED: return "user_requested";
                // Unlisted reasons keep their number, for example "other_13".
                default: return "other_" + reason;
            }
        }
    }
}
