package com.dravalin.relink;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Plays the native game's part (libmain.so is not built here): its answers, set by the tests. */
public final class NativeGame {
  static boolean session;
  static final List<float[]> samples = new ArrayList<>();

  @Implements(GameActivity.class)
  public static class Game extends ShadowActivity {
    @Implementation protected static boolean nativeIsMultiplayerActive() { return session; }
  }

  @Implements(className = "com.dravalin.relink.MotionSensor")
  public static class Motion {
    @Implementation protected static void sample(float a, float b, long timestamp) {
      samples.add(new float[] {a, b, timestamp});
    }
  }
}
