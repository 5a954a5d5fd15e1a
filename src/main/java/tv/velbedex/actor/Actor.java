/*
 * Runs actors: each address owns a concurrent mailbox, and tell queues the message and hands the
 * address to the executor as a Runnable. Each run takes one message, applies the current Behavior
 * to get an Effect, and applies that Effect to the old Behavior to get the next one. The on flag
 * lets at most one run be queued or active at a time.
 */
package tv.velbedex.actor;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Actor {
	private static final Logger logger = LoggerFactory.getLogger(Actor.class);

	public static interface AddressT<T> {
		AddressT<T> tell(T msg);
	}

	public static interface Address {
		Address tell(Object msg);
	}

	public static interface Fun<T, R> {R apply(T param);}

	public static interface Behavior extends Fun<Object, Effect> {}
	public static interface Effect extends Fun<Behavior, Behavior> {}

	public static final Effect stay = new Effect() {
		@Override
		public final Behavior apply(final Behavior ignored) {
			return ignored;
		}
	};
	/**
	 * Switches to a behavior that ignores every message, so later messages are still drained but
	 * have no effect.
	 */
	public static final Effect die = Actor.become(new Behavior() {
		@Override
		public final Effect apply(Object param) {
			return stay;
		}
	});

	public static Effect become(final Behavior behavior) {
		return new Effect() {
			@Override
			public final Behavior apply(final Behavior ignored) {
				return behavior;
			}
		};
	}

	public static Address create(final Behavior behavior, Executor executor) {
		return create(new Fun<Address, Behavior>() {
			@Override
			public final Behavior apply(Address param) {
				return behavior;
			}
		}, executor);
	}

	public static Address create(final Fun<Address, Behavior> initial, final Executor e) {
		final Address address = new AtomicRunnableAddress() {
			private final ConcurrentLinkedQueue<Object> mb = new ConcurrentLinkedQueue<Object>();
			// Until the first Address arrives, every message is dropped; that Address, normally
			// the self address queued at creation, is passed to initial to build the real
			// behavior.
			private Behavior behavior = new Behavior() {
				@Override
				public Effect apply(Object msg) {
					return msg instanceof Address ? become(initial.apply((Address) msg)) : stay;
				}
			};

			/*Mailbox*/
			@Override
			public final Address tell(Object msg) {
				if(mb.offer(msg)) {
					async();
				}
				return this;
			}

			/*Dispatch*/
			@Override
			public final void run() {
				if(on.get() == 1) {
					try {
						// The Effect receives the old behavior, so stay keeps it and become
						// replaces it.
						behavior = behavior.apply(mb.poll()).apply(behavior);
					} catch (Throwable t) {
						logger.warn("", t);
						throw t;
					} finally {
						// Resetting the flag and calling async afterwards schedules another run
						// for messages that arrived while this one held the flag.
						on.set(0);
						async();
					}
				}
			}

			private void async() {
				if(!mb.isEmpty() && on.compareAndSet(0, 1)) {
					try {
						e.execute(this);
					} catch (RuntimeException ex) {
						logger.warn("", ex);
						// Clears the flag after a rejected execute so a later tell can try again.
						on.set(0);
						throw ex;
					}
				}
			}
		};
		return address.tell(address); /*Must have a 'self' reference*/
	}

	/*Typed actor!*/
	public static <T> AddressT<T> typed(final Address address) {
		return new AddressT<T>() {
			@Override
			public final AddressT<T> tell(T msg) {
				address.tell(msg);
				return this;
			}
		};
	}

	public static void scheduleMessage(ScheduledExecutorService executor, final Address address, final Object msg, long millis) {
		executor.schedule(new Runnable() {
			@Override
			public final void run() {
				address.tell(msg);
			}
		}, millis, TimeUnit.MILLISECONDS);
	}

	static abstract class AtomicRunnableAddress implements Runnable, Address {
		/**
		 * 0 means idle, 1 means a run is scheduled or in progress.
		 */
		protected final AtomicInteger on = new AtomicInteger();
	}
}
