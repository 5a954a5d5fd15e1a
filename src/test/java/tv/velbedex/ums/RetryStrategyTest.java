/*
 * Checks RetryStrategy.LinearBackoff built with (1 s, 3 s, 3). nextDelay gives 1, 2 and 3 seconds,
 * then absent, and reset starts the sequence again at 1 second.
 */
package tv.velbedex.ums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.joda.time.Duration;
import org.junit.Test;

public class RetryStrategyTest {

    @Test
    public void linearBackoffGrowsToTheMaximumThenStopsUntilReset() {
        final RetryStrategy backoff = new RetryStrategy.LinearBackoff(
                Duration.standardSeconds(1), Duration.standardSeconds(3), 3);

        assertEquals(Duration.standardSeconds(1), backoff.nextDelay().get());
        assertEquals(Duration.standardSeconds(2), backoff.nextDelay().get());
        assertEquals(Duration.standardSeconds(3), backoff.nextDelay().get());
        // After three delays the strategy gives up, rather than repeating the 3-second maximum.
        assertFalse(backoff.nextDelay().isPresent());

        backoff.reset();
        assertEquals(Duration.standardSeconds(1), backoff.nextDelay().get());
    }
}
