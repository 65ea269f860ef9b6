/*
 * Acts as the Godot host and the phone under Robolectric: it seeds device state from -D
 * properties, shows a render view, builds each plugin class named in the manifest's plugin
 * meta-data through its Godot constructor, and then drives the plugins. The order matters:
 * seedDevice runs before any plugin exists, and onMainResume reaches every plugin before the first
 * call. The semicolon-separated calls then run one by one, followed by onMainDestroy. Only after
 * that are the BFFrameRate log lines and the app's files printed. Calls other than wait and crash
 * go through invoke, which turns argument words into the parameter types of a matching
 * @UsedByGodot method.
 */
package com.jalvidex.diagnostics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays Godot's part, and the phone's, for the plugins that the app's manifest names: it loads
 * them as Godot's plugin loader does and runs the calls of -Dcalls as a game script would.
 * The README lists the properties and one command for each job.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
    /** Godot's render view: a SurfaceView whose holder hands out a valid Surface, as on a phone. */
    static final class RenderView extends SurfaceView {
        /**
         * Package-visible so that tests can count the callbacks that plugins register on it.
         */
        final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            // Created once per view, so every getSurface call returns the same Surface object.
            final Surface surface = new Surface(new SurfaceTexture(false));
            @Override public Surface getSurface() { return surface; }
        };
        RenderView(Context context) { super(context); }
        /**
         * Anything that asks this view for its holder gets the fake above, not Robolectric's
         * default holder.
         */
        @Override public SurfaceHolder getHolder() { return holder; }
    }

    @Test
    public void run() throws Exception {
        // setupActivity drives the activity through create, start and resume, so it is already in
        // the resumed state here.
        Activity activity = Robolectric.setupActivity(Activity.class);
        Application app = activity.getApplication();
        // Runs before any plugin is constructed, so plugin constructors and the first calls
        // already see the seeded ID, display modes, exit history and user files.
        seedDevice(app);
        // The render view is in place before plugins load and before onMainResume, so they can
        // find its surface.
        activity.setContentView(new RenderView(activity));
        Godot godot = new Godot(activity);
        List<GodotPlugin> plugins = new ArrayList<>();
        Bundle meta = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        for (String key : meta.keySet()) {
            // Only keys with this prefix name plugins; each value must be a fully qualified class
            // name.
            if (!key.startsWith("org.godotengine.plugin.v2.")) continue;
            // The class needs a public constructor that takes a Godot; if it has none, the
            // exception ends the whole run before any call.
            GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key))
                    .getConstructor(Godot.class).newInstance(godot);
            System.out.println("loaded " + plugin.getPluginName() + " in " + app.getPackageName());
            plugins.add(plugin);
        }
        plugins.forEach(GodotPlugin::onMainResume);
        // With -Dcalls unset, the empty default splits to one empty call, which is skipped. For
        // example, "request_frame_rate 90; wait 500" gives name request_frame_rate with words
        // [90], then name wait with words [500].
        for (String call : System.getProperty("calls", "").split(";")) {
            List<String> words = new ArrayList<>(Arrays.asList(call.trim().split(" +")));
            // The list is a mutable copy, so remove works; after it, words holds only the argument
            // strings.
            String name = words.remove(0);
            // Blank entries, as from ";;" or a trailing ";", yield an empty name and are skipped.
            if (name.isEmpty()) continue;
            try {
                if (name.equals("wait")) {
                    // The argument is in milliseconds; a missing argument throws, and the generic
                    // catch below prints it as an error.
                    Thread.sleep(Long.parseLong(words.get(0)));
                } else if (name.equals("crash")) {
                    // The exception is thrown on its own thread named game-script, so it reaches
                    // the default uncaught handler that a plugin may have installed instead of
                    // ending this run. join waits until the handler has finished before the next
                    // call.
                    Thread game = new Thread(() -> {
                        throw new RuntimeException(String.join(" ", words));
                    }, "game-script");
                    game.start();
                    game.join();
                } else {
                    System.out.println(name + "(" + String.join(", ", words) + ") -> "
                            + invoke(plugins, name, words, app));
                }
            } catch (InvocationTargetException error) {
                // InvocationTargetException wraps whatever the plugin method threw, so its cause
                // is printed; a failing call never stops the later calls.
                System.out.println(call.trim() + " -> error: " + error.getCause());
            } catch (Exception error) {
                System.out.println(call.trim() + " -> error: " + error);
            }
        }
        // Destroy runs before the logs and files are printed, so anything a plugin writes or logs
        // while shutting down shows up in the output.
        plugins.forEach(GodotPlugin::onMainDestroy);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BFFrameRate")) {
            System.out.println("log BFFrameRate: " + item.msg);
        }
        list(app.getFilesDir());
        list(app.getExternalFilesDir(null));
    }

    /** The phone's state, which its OS would hold, from the -D properties. */
    private static void seedDevice(Application app) throws Exception {
        // When android_id is set, it is written into the secure settings of Robolectric's content
        // resolver, where a plugin reading ANDROID_ID will find it.
        String androidId = System.getProperty("android_id");
        if (androidId != null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        }
        // A comma-separated list of refresh rates: "60,90" gives mode 1 at 60 Hz and mode 2 at 90
        // Hz, both at the current physical size.
        String modes = System.getProperty("display_modes");
        if (modes != null) {
            Display.Mode current = app.getSystemService(WindowManager.class)
                    .getDefaultDisplay().getMode();
            String[] rates = modes.split(",");
            Display.Mode[] supported = new Display.Mode[rates.length];
            for (int index = 0; index < rates.length; index++) {
                supported[index] = new Display.Mode(index + 1, current.getPhysicalWidth(),
                        current.getPhysicalHeight(), Float.parseFloat(rates[index]));
            }
            ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, supported);
        }
        // A comma-separated list of reason codes, newest first. For "a,b,c", c goes in first with
        // pid 4002 three minutes back, and a goes in last with pid 4000 one minute back, so the
        // history lists a first.
        String reasons = System.getProperty("exit_reasons");
        if (reasons != null) {
            String[] codes = reasons.split(",");
            ActivityManager manager = app.getSystemService(ActivityManager.class);
            // The history lists the last one added first, so the oldest exit goes in first.
            for (int index = codes.length - 1; index >= 0; index--) {
                int reason = Integer.parseInt(codes[index]);
                ApplicationExitInfoBuilder exit = ApplicationExitInfoBuilder.newBuilder()
                        .setReason(reason).setPid(4000 + index).setProcessName(app.getPackageName())
                        .setTimestamp(System.currentTimeMillis() - 60_000L * (index + 1))
                        .setDescription("exit " + index);
                // Only native crashes and ANRs get a trace stream; every other reason has none.
                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_ANR) {
                    exit.setTraceInputStream(new ByteArrayInputStream(
                            ("trace of exit " + index + "\n").getBytes(StandardCharsets.UTF_8)));
                }
                shadowOf(manager).addApplicationExitInfo(exit.build());
            }
        }
        // Copies a host directory into the app's files dir, keeping relative paths. Files.walk
        // yields the root first and each parent before its children, so directories exist before
        // files are copied into them.
        String userFiles = System.getProperty("user_files");
        if (userFiles != null) {
            Path from = Paths.get(userFiles);
            try (Stream<Path> paths = Files.walk(from)) {
                // The cast lets a for-each loop run over the stream, so IOException from copying
                // propagates directly instead of through a lambda.
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path to = app.getFilesDir().toPath().resolve(from.relativize(path).toString());
                    if (Files.isDirectory(path)) Files.createDirectories(to);
                    else Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static Object invoke(List<GodotPlugin> plugins, String name, List<String> words,
            Application app) throws Exception {
        for (GodotPlugin plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                if (!method.getName().equals(name) || !method.isAnnotationPresent(UsedByGodot.class)) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                if (types.length != words.size()) {
                    throw new IllegalArgumentException(name + " takes " + types.length + " arguments");
                }
                Object[] values = new Object[types.length];
                for (int index = 0; index < types.length; index++) {
                    String word = words.get(index);
                    // Only int and boolean parameters are converted. Any other parameter type gets
                    // the word as a String, so Method.invoke throws IllegalArgumentException
                    // unless that parameter accepts a String.
                    if (types[index] == int.class) {
                        values[index] = Integer.parseInt(word);
                    } else if (types[index] == boolean.class) {
                        // Boolean.parseBoolean would turn any other word into false; this
                        // case-sensitive check makes "yes" or "True" an error instead.
                        if (!word.equals("true") && !word.equals("false")) {
                            throw new IllegalArgumentException("not a boolean: " + word);
                        }
                        values[index] = Boolean.parseBoolean(word);
                    } else {
                        // Godot maps user:// to the app's files dir on Android.
                        values[index] = word.startsWith("user://")
                                ? new File(app.getFilesDir(), word.substring(7)).getPath() : word;
                    }
                }
                Object result = method.invoke(plugin, values);
                // Void methods print "done"; a non-void method that returns null prints "null".
                return method.getReturnType() == void.class ? "done" : result;
            }
        }
        throw new NoSuchMethodException("no @UsedByGodot method " + name);
    }

    /**
     * Walks the whole tree and prints each regular file's path and size. Only .json and .log
     * files, such as the exit report and the crash log, also have their full UTF-8 text printed.
     */
    private static void list(File root) throws Exception {
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                System.out.println("file " + path + " (" + Files.size(path) + " bytes)");
                String name = path.getFileName().toString();
                if (name.endsWith(".json") || name.endsWith(".log")) {
                    System.out.println(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
                }
            }
        }
    }
}
