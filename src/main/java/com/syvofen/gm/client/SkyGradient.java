package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;
import com.syvofen.gm.common.world.WorldClock;

/**
 * Time-of-day → sky gradient: the horizon (bottom) and zenith (top) colours. A small
 * keyframe ramp (night → dawn → day → dusk → night), lerped between neighbours so the
 * backdrop shifts smoothly over the day. Pure, so the keyframe maths runs without a GL
 * context.
 */
final class SkyGradient {
  private SkyGradient() {}

  /** Flat indoor colours, with no time-of-day ramp. */
  static final Color INDOOR_HORIZON = new Color(0.05f, 0.05f, 0.08f, 1f);
  static final Color INDOOR_ZENITH = new Color(0.02f, 0.02f, 0.04f, 1f);

  // Keyframe colours, one set per phase of the day.
  private static final Color NIGHT_HORIZON = new Color(0.05f, 0.05f, 0.12f, 1f);
  private static final Color NIGHT_ZENITH = new Color(0.01f, 0.01f, 0.04f, 1f);
  private static final Color DAWN_HORIZON = new Color(0.90f, 0.55f, 0.35f, 1f);
  private static final Color DAWN_ZENITH = new Color(0.25f, 0.30f, 0.55f, 1f);
  private static final Color DAY_HORIZON = new Color(0.65f, 0.80f, 0.95f, 1f);
  private static final Color DAY_ZENITH = new Color(0.20f, 0.45f, 0.85f, 1f);
  private static final Color DUSK_HORIZON = new Color(0.85f, 0.45f, 0.35f, 1f);
  private static final Color DUSK_ZENITH = new Color(0.20f, 0.15f, 0.35f, 1f);

  // dayFraction at each key.
  private static final float[] STOPS =
      {0.00f, 0.20f, 0.25f, 0.30f, 0.70f, 0.75f, 0.80f, 1.00f};
  /**
   * HORIZONS and ZENITHS are parallel to STOPS and must keep the same length. Repeating a colour
   * holds it flat, so night stays constant on 0–0.20 and 0.80–1.00.
   */
  private static final Color[] HORIZONS =
      {NIGHT_HORIZON, NIGHT_HORIZON, DAWN_HORIZON, DAY_HORIZON, DAY_HORIZON,
          DUSK_HORIZON, NIGHT_HORIZON, NIGHT_HORIZON};
  private static final Color[] ZENITHS =
      {NIGHT_ZENITH, NIGHT_ZENITH, DAWN_ZENITH, DAY_ZENITH, DAY_ZENITH,
          DUSK_ZENITH, NIGHT_ZENITH, NIGHT_ZENITH};

  /**
   * Writes the horizon and zenith colours for {@code clock} at {@code nowMillis} into
   * the given out-params by lerping the keyframes, so both channels shift together.
   */
  static void outdoor(final WorldClock clock, final long nowMillis,
      final Color outHorizon, final Color outZenith) {
    final float fraction = (float) clock.dayFraction(nowMillis);
    int i = 0;
    // Stopping at STOPS.length-2 keeps i+1 in range. Example: fraction 0.225 gives i=1 (0.20–0.25)
    // and t=0.5, which is halfway from night to dawn.
    while (i < STOPS.length - 2 && fraction >= STOPS[i + 1]) {
      i++;
    }
    final float span = STOPS[i + 1] - STOPS[i];
    // The guard avoids dividing by zero if two adjacent stops are ever equal.
    final float t = span <= 0f ? 0f : (fraction - STOPS[i]) / span;
    // set() copies the keyframe first, so lerp changes the out-param and never the shared
    // constant.
    outHorizon.set(HORIZONS[i]).lerp(HORIZONS[i + 1], t);
    outZenith.set(ZENITHS[i]).lerp(ZENITHS[i + 1], t);
  }
}
