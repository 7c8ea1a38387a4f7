/*
 * Factory for the wall-clock Clock, built the same way as ElapsedClockFactory. create returns one
 * lazily built shared factory, and get or provideClock return a new WallClock on each call after a
 * null check.
 */
package app.clock;

import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

public final class WallClockFactory implements Factory<Clock> {

  public static WallClockFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Clock provideClock() {
    return Preconditions.checkNotNull(ClockFactory.createWallClock(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Clock get() {
    return provideClock();
  }

  private static final class InstanceHolder {
    private static final WallClockFactory INSTANCE = new WallClockFactory();
  }
}
