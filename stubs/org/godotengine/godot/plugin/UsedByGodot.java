// Stand-in for the Godot engine's org.godotengine.godot.plugin.UsedByGodot: the real engine cannot
// run on this JVM; the annotation marks the methods that a game script may call.
package org.godotengine.godot.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UsedByGodot {}
