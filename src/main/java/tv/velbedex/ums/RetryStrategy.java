package tv.velbedex.ums;

import org.joda.time.Duration;
import org.joda.time.ReadableDuration;

import quince.Optional;
import quince.Preconditions;

/**
 * Defines a strategy to compute the required delay between retries
 *
 */
public interface RetryStrategy {
    /**
     * nextDelay returns absent once no further retry should be made. reset starts the sequence
     * over from the first delay.
     */
    public Optional<Duration> nextDelay();
    public void reset();

	/**
	 * Constant always returns the same delay and never gives up, so reset has nothing to clear.
	 */
	public class Constant implements RetryStrategy {

		private final Optional<Duration> delay;

		public Constant(Duration delay) {
			this.delay = Optional.of(delay);
		}

		@Override
		public Optional<Duration> nextDelay() {
			return delay;
		}

		@Override
		public void reset() {
		}

	}
	
	public class LimitedConstant implements RetryStrategy {

		private final Duration delay;

		private final int maxRetries;

		private int retries;

		public LimitedConstant(Duration delay, int maxRetries) {
			this.delay = delay;
			this.maxRetries = maxRetries;

			// reset is final, so calling it from the constructor cannot reach a subclass override.
			reset();
		}
		
		@Override
		public Optional<Duration> nextDelay() {
			// The counter is post-incremented. With maxRetries 3, calls one to three return the
			// delay and the fourth and later calls return absent. A maxRetries of 0 or less always
			// returns absent.
			return retries++ < maxRetries ? Optional.of(delay) : Optional.<Duration>absent();
		}

		@Override
		public final void reset() {
			retries = 0;
		}

	}

	/**
	 * For a number of maximum retries the gap between subsequent tries is increased linearly
	 * while the maximum gap is fixed.
	 */
	public final class LinearBackoff implements RetryStrategy {

		private final Duration minDelay;

		private final Duration maxDelay;

		private final long stepMillis;

		private final long div;

		private long posMillis;

		private static int checkRetries(int retries) {
			// At least two retries are required, because the caller passes retries - 1 as div and
			// div must be positive.
			Preconditions.checkArgument(retries > 1);
			return retries;
		}

		/**
		 * @param initialDelay delay of the first try
		 * @param maxDelay upper bound for delay
		 * @param maxRetry number of retries before first hitting the maxDelay
		 */
		public LinearBackoff(Duration initialDelay, Duration maxDelay, int maxRetry) {
			this(initialDelay, maxDelay, maxDelay.minus(initialDelay), checkRetries(maxRetry) - 1);
		}

		/**
		 * @param initDelay is the delay of the first connect try
		 * @param step is the addition to initDelay
		 */
		public LinearBackoff(Duration initDelay, Duration step) {
			this(initDelay, Duration.millis(Long.MAX_VALUE), step, 1);
		}

		/**
		 * @param initDelay is the delay of the first connect try
		 * @param maxDelay is the reconnect delay limit after which no more retries happen
		 * @param step is the addition to initDelay
		 */
		public LinearBackoff(Duration initDelay, Duration maxDelay, Duration step) {
			this(initDelay, maxDelay, step, 1);
		}

		private LinearBackoff(Duration initDelay, Duration maxDelay, Duration step, long div) {
			Preconditions.checkArgument(!initDelay.isShorterThan(Duration.ZERO));
			Preconditions.checkArgument(!maxDelay.isShorterThan(Duration.ZERO));
			Preconditions.checkArgument(step.isLongerThan(Duration.ZERO));
			Preconditions.checkArgument(maxDelay.isLongerThan(initDelay));
			Preconditions.checkArgument(div > 0);
			Preconditions.checkArgument(div < (step.getMillis() / 2));

			this.minDelay = initDelay;
			this.maxDelay = maxDelay;
			this.stepMillis = step.getMillis();
			this.div = div;
			reset();
		}

		@Override
		public final Optional<Duration> nextDelay() {
			Duration tmp = minDelay;
			final ReadableDuration offset = Duration.millis(posMillis / div);
			if (offset != null){
				tmp = tmp.withDurationAdded(offset.getMillis(), 1);
			}
			if (!tmp.isLongerThan(maxDelay)) {
				// posMillis advances only when a delay is returned. After the first absent, later
				// calls keep returning absent until reset.
				posMillis += stepMillis;
				return Optional.of(tmp);
			} else {
				return Optional.<Duration>absent();
			}
		}

		@Override
		public final void reset() {
			posMillis = 0;
		}

	}

}
