// Stand-in for the Godot engine's org.godotengine.godot.Godot: the real engine is native Android
// code that cannot run on this JVM, so this holds only the host's Activity that the plugin reaches.
package org.godotengine.godot;

import android.app.Activity;
import android.content.Context;

public class Godot {
    private final Activity activity;

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }
}
