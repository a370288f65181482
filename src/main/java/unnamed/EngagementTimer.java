/*
 * Measures time between engagement recordings, logs it under the "_et" key and restarts a delayed
 * timer. The host constructor builds an EngagementRunnable as the scheduler and seeds both
 * timestamps from the elapsed-realtime clock. recordUserEngagement uses startTime for the exposure
 * check and, unless asMilliseconds is set, lastTime for the reported interval. It then resets
 * startTime and reschedules the timer.
 */
package unnamed;

import android.os.Bundle;
import android.os.SystemClock;

/** Tracks user engagement time and schedules the engagement timer. */
public final class EngagementTimer {

  public final Object host;
  public final Object scheduler;
  public long startTime;
  public long lastTime;

  /**
   * Creates an instance given a host reference.
   *
   * @param host MeasurementHost
   */
  public EngagementTimer(MeasurementHost host) {
    this.host = host;
    scheduler = new EngagementRunnable(this, (InternalHost) host.internalHost, 0);
    // Both marks start equal, so the first interval counts from construction.
    lastTime = startTime = SystemClock.elapsedRealtime();
  }

  /** Creates an instance from pre-constructed values. */
  public EngagementTimer(
      String eventName, byte[] eventNameGuid, long wallTimestampOfLastEvent, long value) {
    scheduler = eventName;
    host = eventNameGuid;
    this.startTime = wallTimestampOfLastEvent;
    this.lastTime = value;
  }

  /** Records the engagement time since the last call and reschedules the timer. */
  public final boolean recordUserEngagement(long wallTimestamp, boolean noExposure, boolean asMilliseconds) {
    MeasurementHost service = (MeasurementHost) host;
    service.checkSetup();
    service.checkThread();
    InternalHost internalHost = (InternalHost) service.internalHost;
    if (internalHost.isActive()) {
      PersistedStore store = internalHost.store;
      InternalHost.checkStore(store);
      store.lastEngagementTime.set(System.currentTimeMillis());
    }
    // Example: startTime 5000 and wallTimestamp 5600 give 600, which is under 1000, so the event
    // is dropped unless noExposure is true.
    long time = wallTimestamp - startTime;

    if (!noExposure && time < 1000L) {
      MeasurementLogger logger = internalHost.logger;
      InternalHost.checkLogger(logger);
      logger.debug.log(time, "Screen exposed for less than 1000 ms. Event not sent. time");
      return false;
    }
    // Otherwise the value reported is measured from lastTime, which then advances to
    // wallTimestamp; with asMilliseconds, lastTime is left unchanged.
    if (!asMilliseconds) {
      time = wallTimestamp - lastTime;
      lastTime = wallTimestamp;
    }
    MeasurementLogger logger = internalHost.logger;
    InternalHost.checkLogger(logger);
    logger.debug.log(time, "Recording user engagement, ms");
    Bundle bundle = new Bundle();
    bundle.putLong("_et", time);
    boolean isDebug = !internalHost.config.isEnabled();
    BundleFactory bundleFactory = internalHost.bundleFactory;
    InternalHost.checkComponent(bundleFactory);
    EventUtils.logEvent(bundleFactory.createParams(isDebug), bundle, true);

    // Only this branch passes the bundle to the event logger as "_e".
    if (!asMilliseconds) {
      EventLogger eventLogger = internalHost.eventLogger;
      InternalHost.checkComponent(eventLogger);
      eventLogger.log("auto", "_e", bundle);
    }
    // Reached only past the exposure check, so a dropped short exposure keeps the old start and
    // adds to the next interval.
    startTime = wallTimestamp;
    ReschedulableTimer schedulable = (ReschedulableTimer) this.scheduler;
    // Cancelling first restarts the countdown from now with the configured delay.
    schedulable.cancel();
    schedulable.schedule((Long) ConfigFlags.ENGAGEMENT_DELAY.getValue(null));
    return true;
  }
}
