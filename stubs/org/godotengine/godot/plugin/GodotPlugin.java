// Stand-in for the Godot engine's org.godotengine.godot.plugin.GodotPlugin: the real engine cannot
// run on this JVM, so this keeps the plugin's Godot and only the members that the plugin uses.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected Context getContext() {
        return godot.getContext();
    }

    public void onMainResume() {}

    public void onMainDestroy() {}

    public abstract String getPluginName();
}
