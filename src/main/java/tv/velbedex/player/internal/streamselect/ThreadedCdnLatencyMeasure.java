/*
 * Measures CDN latency in the background on a scheduled pool of four threads. A provider task fans
 * out one task per location; each location task pings its servers one after another and queues the
 * location's mean latency; the task that finishes the last location posts a completion task. That
 * task takes the fastest queued location as the selection and schedules only that location to be
 * measured again five minutes later, which repeats while it stays reachable. Tasks and
 * stopMeasuring update the queue and the selection while holding the queue's monitor, and every
 * task checks whether its pool is shut down.
 */
package tv.velbedex.player.internal.streamselect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;

import tv.velbedex.ums.InboundUmsMessage.CdnLocation;
import tv.velbedex.ums.InboundUmsMessage.CdnProvider;
import tv.velbedex.ums.InboundUmsMessage.CdnServer;

public class ThreadedCdnLatencyMeasure extends CdnLatencyMeasure
{
    private static final Logger logger = LoggerFactory.getLogger(ThreadedCdnLatencyMeasure.class);

    @Nullable
    private ScheduledExecutorService executor;
    /**
     * Locations of the current round still being measured; the task whose decrement reaches zero
     * posts the completion task.
     */
    private final AtomicInteger remainingLocations = new AtomicInteger();
    /**
     * Ordered by MeasuredCdnLocation.compareTo, so poll returns the location with the lowest mean
     * latency.
     */
    private final Queue<MeasuredCdnLocation> measuredCdnLocations = new PriorityBlockingQueue<>(); // can be modified by multiple threads

    /**
     * null means no round has completed yet; an absent Optional means a round completed without
     * any reachable location.
     */
    private final AtomicReference<Optional<MeasuredCdnLocation>> selectedCdnLocation = new AtomicReference<>();

    @Override
    public void startMeasuring(CdnProvider cdnProvider, String protocol)
    {
        executor = Executors.newScheduledThreadPool(4);
        resetResults();
    	// Each task keeps the pool it was submitted to and checks that pool's shutdown state, not
    	// the executor field.
    	executor.execute(new MeasureCdnProviderTask(cdnProvider, protocol, executor));
    }

    @Override
    public void stopMeasuring()
    {
        if (executor != null) {
            executor.shutdownNow();
        }
        // Taking the monitor orders the reset after any task already inside its locked section,
        // and tasks entering later see the pool shut down and write nothing.
        synchronized (measuredCdnLocations) {
            resetResults();
        }
    }

    private void resetResults()
    {
        selectedCdnLocation.set(null);
        measuredCdnLocations.clear();
    }

    @Override
    public boolean isRunning()
    {
        // False before the first startMeasuring and after stopMeasuring.
        return executor != null && !executor.isShutdown();
    }

    @Override
    public boolean hasCompletedMeasurement()
    {
        // Becomes true after the first completion even when no location was reachable, since an
        // absent Optional is still non-null.
        return selectedCdnLocation.get() != null;
    }

    @Override
    @Nullable
    public MeasuredCdnLocation getSelectedCdnLocation()
    {
        // Returns null both before a round completes and when the completed round found no
        // reachable location.
        MeasuredCdnLocation result = null;

        final Optional<MeasuredCdnLocation> measuredCdnLocationOptional = selectedCdnLocation.get();

        if (measuredCdnLocationOptional != null) {
        	result = measuredCdnLocationOptional.orNull();
        }
        return result;
    }

	private static final void logMeasured(List<MeasuredCdnServer> measuredCdnServers) {
		for (MeasuredCdnServer measuredCdnServer : measuredCdnServers) {
			Integer.valueOf(measuredCdnServer.latencyUs);
		}
	}

	private static final void logTimedOut(List<MeasuredCdnServer> measuredCdnServers) {
		for (MeasuredCdnServer measuredCdnServer : measuredCdnServers) {
			logger.warn("   - Cdn latency measure failed, server {} timed out.", measuredCdnServer.cdnServer.host);
		}
	}

	private static final void logUnreachable(List<MeasuredCdnServer> measuredCdnServers) {
		for (MeasuredCdnServer measuredCdnServer : measuredCdnServers) {
			logger.warn("   - Cdn latency measure failed, server {} is unreachable", measuredCdnServer.cdnServer.host);
		}	
	}

    final class MeasureCdnProviderTask implements Runnable
    {
    	private final CdnProvider measuredCdnProvider;
    	private final String protocol;
        private final ScheduledExecutorService executorService;

    	MeasureCdnProviderTask(CdnProvider measuredCdnProvider, String protocol, ScheduledExecutorService executorService)
        {
    		this.measuredCdnProvider = measuredCdnProvider;
    		this.protocol = protocol;
            this.executorService = executorService;
    	}

    	@Override
    	public final void run()
        {
    		if (!executorService.isShutdown()) {
                // The count is set before any location task is submitted, so no task can decrement
                // an older value to zero early. With no locations nothing is submitted, no
                // completion is posted and hasCompletedMeasurement stays false.
                remainingLocations.set(measuredCdnProvider.cdnLocations.size());
                for (CdnLocation cdnLocation : measuredCdnProvider.cdnLocations) {
                    executorService.execute(new MeasureCdnLocationTask(cdnLocation, protocol, measuredCdnProvider.name, executorService));
                }
            }
    	}
    }

    final class MeasureCdnLocationTask implements Runnable
    {
    	private final CdnLocation cdnLocation;
    	private final String protocol;
    	private final String providerName;
        private final ScheduledExecutorService executorService;

    	MeasureCdnLocationTask(CdnLocation cdnLocation, String protocol, String providerName, ScheduledExecutorService executorService)
        {
    		this.cdnLocation = cdnLocation;
    		this.protocol = protocol;
    		this.providerName = providerName;
            this.executorService = executorService;
    	}

    	@Override
    	public final void run()
        {
    		if (!executorService.isShutdown()) {
                final List<MeasuredCdnServer> unreachableServers = new ArrayList<>();
                final List<MeasuredCdnServer> timedOutServers = new ArrayList<>();
                final List<MeasuredCdnServer> measuredCdnServers = new ArrayList<>();

                for (CdnServer cdnServer : cdnLocation.cdnServers) {
                    final long latency = measureLatency(String.format(Locale.US, "%s://%s/ping", protocol, cdnServer.host));

                    final MeasuredCdnServer measuredCdnServer = new MeasuredCdnServer(cdnServer, providerName, (int) latency);

                    if (latency == CDN_UNREACHABLE) { // when latency is unreachable, latencyUs is set to CDN_UNREACHABLE value
                        unreachableServers.add(measuredCdnServer);
                    }
                    else if (latency == CDN_TIMEOUT) { // when ping times out, latencyUs is set to CDN_TIMEOUT value
                        timedOutServers.add(measuredCdnServer);
                    }
                    else { // successful measurement
                        measuredCdnServers.add(measuredCdnServer);
                    }
                }

                // Every location decrements the count, including one whose servers all failed, so
                // completion does not depend on any server answering.
                final boolean lastLocation = remainingLocations.decrementAndGet() == 0;
                final boolean hasLocationLatency = !measuredCdnServers.isEmpty();

                logMeasured(measuredCdnServers);
                logTimedOut(timedOutServers);
                logUnreachable(unreachableServers);

                // Only locations with at least one successful server are queued, so failure
                // markers never enter the mean.
                if (hasLocationLatency) {
                    // Sorting puts the fastest server first: 40000, 25000 and 31000 become 25000,
                    // 31000, 40000, with a mean of 32000.
                    Collections.sort(measuredCdnServers);
                    final long locationLatencyUs = locationLatency(measuredCdnServers);
                    final MeasuredCdnLocation measuredCdnLocation = new MeasuredCdnLocation(cdnLocation, (int) locationLatencyUs, Collections.unmodifiableList(measuredCdnServers));
                    synchronized (measuredCdnLocations) {
                        // Rechecked under the lock so nothing is queued after stopMeasuring has
                        // cleared the results.
                        if (!executorService.isShutdown()) {
                            measuredCdnLocations.offer(measuredCdnLocation);
                        }
                    }
                }

                if (lastLocation) {
                    executorService.execute(new CdnMeasurementCompletedTask(providerName, protocol, executorService));
                }
            }
    	}
    }

    final class CdnMeasurementCompletedTask implements Runnable
    {
        private final String providerName;
        private final String protocol;
        private final ScheduledExecutorService executorService;

        CdnMeasurementCompletedTask(String providerName, String protocol, ScheduledExecutorService executorService)
        {
            this.providerName = providerName;
            this.protocol = protocol;
            this.executorService = executorService;
        }

        @Override
        public final void run()
        {
            if (!executorService.isShutdown()) {
                final MeasuredCdnLocation measuredCdnLocation;
                synchronized (measuredCdnLocations) {
                    // Second check inside the lock, since stopMeasuring may shut the pool down
                    // between the first check and acquiring the lock.
                    if (executorService.isShutdown()) {
                        return;
                    }
                    // poll returns null on an empty queue, which is stored as an absent Optional
                    // and still counts as completed.
                    measuredCdnLocation = measuredCdnLocations.poll();
                    selectedCdnLocation.set(Optional.fromNullable(measuredCdnLocation));

                    // Slower locations are dropped, so the next round queues only the re-measured
                    // location.
                    measuredCdnLocations.clear();
                }

                // only the selected location is measured again, after a delay
                if (measuredCdnLocation != null) {
                    // A count of 1 makes the single scheduled location task post the next
                    // completion itself. If that location then has no reachable server, the
                    // completion stores an absent Optional and schedules nothing further.
                    remainingLocations.set(1);
                    executorService.schedule(
                            new MeasureCdnLocationTask(measuredCdnLocation.location, protocol, providerName, executorService),
                            CDN_MEASURE_DELAY_MS, TimeUnit.MILLISECONDS
                    );
                }
            }
        }
    }

}
