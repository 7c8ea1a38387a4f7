/*
 * Factory for the elapsed-time Clock. create returns one shared factory, which the holder class
 * builds the first time create is called. get and provideClock both make a new ElapsedClock on
 * every call and check that it is not null before returning it.
 */
package app.clock;

import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

public final class ElapsedClockFactory implements Factory<Clock> {

  public static ElapsedClockFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Clock provideClock() {
    return Preconditions.checkNotNull(ClockFactory.createElapsedClock(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Clock get() {
    return provideClock();
  }

  private static final class InstanceHolder {
    private static final ElapsedClockFactory INSTANCE = new ElapsedClockFactory();
  }
}
