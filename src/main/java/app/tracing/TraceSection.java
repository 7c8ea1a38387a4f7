/*
 * Marks a named span in the platform trace for the lifetime of an object, meant for
 * try-with-resources. Whether to trace is decided once, in the constructor, from the OS version
 * and a static feature flag. close ends a section only if the constructor began one.
 */
package app.tracing;

import com.google.android.gms.common.util.PlatformVersion;

import android.os.Trace;

import app.instanceid.FeatureFactory;
import app.instanceid.Supplier;

import java.io.Closeable;

public final class TraceSection implements Closeable, AutoCloseable {
  private static final Supplier tracingFlag = FeatureFactory.getInstance().createFlag("nts.enable_tracing", true);
  private final boolean enabled;

  /**
   * Trace sections must begin and end on the same thread, so close this on the thread that created
   * it.
   */
  public TraceSection(final String s) {
    final boolean tracingSupported = PlatformVersion.isAtLeastJellyBeanMR2();
    final Supplier tracingFlag = TraceSection.tracingFlag;
    boolean enabled = false;
    if (tracingSupported && (boolean)tracingFlag.get()) {
      enabled = true;
    }
    this.enabled = enabled;
    if (this.enabled) {
      // Section names longer than 127 characters are cut
      String substring = s;
      // A 200-character name keeps only its first 127 characters, the longest that
      // Trace.beginSection accepts.
      if (s.length() > 127) {
        substring = s.substring(0, 127);
      }
      Trace.beginSection(substring);
    }
  }

  @Override
  public final void close() {
    // Does nothing when tracing was skipped, so close never ends a section this object did not
    // begin.
    if (enabled) {
      Trace.endSection();
    }
  }
}
