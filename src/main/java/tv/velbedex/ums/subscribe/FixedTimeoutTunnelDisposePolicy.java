/*
 * Delays each tunnel disconnect by a fixed time so the tunnel can still be reclaimed meanwhile.
 * disposeTunnel schedules a task on the given executor and records the tunnel and its future under
 * the tunnel id. cancelPendingDispose takes that record back, cancels the future and hands the
 * tunnel to the caller. When the delay passes, the task removes the record and disconnects the
 * tunnel. The map is the shared state, and whichever of cancel and task removes an id's record
 * first decides the outcome.
 */
package tv.velbedex.ums.subscribe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FixedTimeoutTunnelDisposePolicy implements TunnelDisposePolicy {

    private static final Logger logger = LoggerFactory.getLogger(FixedTimeoutTunnelDisposePolicy.class);

    /**
     * Maps a tunnel id to the tunnel awaiting disconnect and its scheduled future; an entry exists
     * from scheduling until either cancellation or the task's run removes it.
     */
    private final Map<String, TaskHolder> pendingDisposeTasks = new ConcurrentHashMap<>();

    private final ScheduledExecutorService executorService;
    private final long timeout;
    private final TimeUnit timeUnit;

    public FixedTimeoutTunnelDisposePolicy(ScheduledExecutorService executorService) {
        // Defaults to a one minute delay before disconnecting.
        this(executorService, 1, TimeUnit.MINUTES);
    }

    public FixedTimeoutTunnelDisposePolicy(ScheduledExecutorService executorService, long timeout, TimeUnit timeUnit) {
        this.executorService = executorService;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    @Nullable
    public final UmsSubscribeTunnel cancelPendingDispose(String tunnelId) {
        // Removing first makes the race with a firing task one-sided: if the task already took the
        // record, this returns null and the tunnel gets disconnected; if this call wins, the task
        // later finds nothing and does nothing.
        TaskHolder ph = this.pendingDisposeTasks.remove(tunnelId);
        UmsSubscribeTunnel tunnel = null;
        if (ph != null) {
            Integer.valueOf(ph.tunnel.hashCode());
            // Passing false does not interrupt a task that has already started; such a task finds
            // the record gone and skips the disconnect.
            ph.future.cancel(false);
            tunnel = ph.tunnel;
        }
        return tunnel;
    }

    @Override
    public final void disposeTunnel(String tunnelId, UmsSubscribeTunnel tunnel) {
        Integer.valueOf(tunnel.hashCode());
        TunnelDisposeTask task = new TunnelDisposeTask(tunnelId);
        // Scheduling and storing happen under the same lock the task takes before removing, so
        // even with a zero delay the task cannot look up the id before the record is in the map. A
        // second call with the same id replaces the stored record while the earlier task stays
        // scheduled, and that task removes and disconnects whatever record is stored when it
        // fires.
        synchronized (this) {
            ScheduledFuture<?> future = executorService.schedule(task, timeout, timeUnit);
            this.pendingDisposeTasks.put(tunnelId, new TaskHolder(tunnel, future));
        }
    }

    /**
     * Pairs a tunnel with the future of its disconnect task; equality and hash use both fields.
     */
    class TaskHolder {

        final UmsSubscribeTunnel tunnel;
        final ScheduledFuture future;

        TaskHolder(UmsSubscribeTunnel tunnel, ScheduledFuture future) {
            this.tunnel = tunnel;
            this.future = future;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TaskHolder that = (TaskHolder) o;

            if (!tunnel.equals(that.tunnel)) return false;
            return future.equals(that.future);
        }

        @Override
        public int hashCode() {
            int result = tunnel.hashCode();
            result = 31 * result + future.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "TaskHolder{" +
                "tunnel=" + tunnel +
                ", future=" + future +
                '}';
        }
    }

    class TunnelDisposeTask implements Runnable {

        final String tunnelId;

        TunnelDisposeTask(String tunnelId) {
            this.tunnelId = tunnelId;
        }

        @Override
        public void run() {
            TaskHolder ph;
            // Taking the lock held during scheduling makes this wait until disposeTunnel has
            // stored the record for this id.
            synchronized (FixedTimeoutTunnelDisposePolicy.this) {
                ph = pendingDisposeTasks.remove(tunnelId);
            }
            if (ph != null) {
                Integer.valueOf(ph.tunnel.hashCode());
                ph.tunnel.disconnectTunnel();
            }
        }
    }
}
