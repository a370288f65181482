/*
 * Holds a required clock and a map from MediaPeriodKey to BackoffValues, and uses them to compute
 * retry delays. equals, hashCode and toString depend on exactly these two fields.
 */
package unnamed;

import java.util.Map;

public final class SchedulerConfig {
    public final Clock clock;
    public final Map values;

    public SchedulerConfig(Clock clock, Map map) {
        // The clock is checked first, so when both arguments are null the message names the clock.
        if (clock != null) {
            this.clock = clock;
            if (map != null) {
                this.values = map;
                return;
            }
            throw new NullPointerException("Null values");
        }
        throw new NullPointerException("Null clock");
    }

    // Exponential backoff, bounded below by the time left until timeUs and above by the maximum delay.
    public final long computeRetryDelay(MediaPeriodKey mediaPeriodKey, long timeUs, int i) {
        // The clock is cast to SystemClock2, so any other Clock throws ClassCastException here.
        long timeDiffMs = ((SystemClock2) this.clock).getTime();

        timeDiffMs = timeUs - timeDiffMs;

        // A key with no entry yields null, and the next line then throws NullPointerException.
        BackoffValues backoffValues = (BackoffValues) this.values.get(mediaPeriodKey);
        long backoffBase = backoffValues.baseDelay;
        int attempt = i - 1;

        // A base of 0 or 1 falls back to 2 inside the log.
        long logBase = backoffBase > 1L ? backoffBase : 2L;
        // With base 100 and i = 2, log(100) ≈ 4.6 and log(10000)/4.6 = 2. With i = 1, log(0) is
        // negative infinity and the factor floors to 1.
        double log = Math.log(logBase * attempt);

        log = Math.max(1.0, Math.log(10000.0) / log);

        // Example: base 100, attempt 1 gives 3 × 100 × 2 = 600.
        timeUs = (long) (Math.pow(3.0d, attempt) * backoffBase * log);

        long x = backoffValues.maxDelay;
        // When the time left exceeds maxDelay, maxDelay is returned.
        return Math.min(Math.max(timeUs, timeDiffMs), x);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SchedulerConfig)) {
            return false;
        }
        SchedulerConfig schedulerConfig = (SchedulerConfig) obj;
        return this.clock.equals(schedulerConfig.clock) && this.values.equals(schedulerConfig.values);
    }

    @Override
    public final int hashCode() {
        return (((this.clock.hashCode() ^ 1000003) * 1000003) ^ this.values.hashCode());
    }

    @Override
    public final String toString() {
        return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
    }
}
