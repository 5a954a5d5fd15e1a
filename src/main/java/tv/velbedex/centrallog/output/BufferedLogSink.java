/*
 * Collects log records into a batch and sends them through a Sender as one JSON array string. A
 * batch is sent when it reaches batchSize or on a timer tick. write adds the record, flushes if
 * the batch is full, then makes sure the repeating timer runs. Each tick flushes whatever has
 * gathered, and a tick that finds the batch empty stops the timer until the next write starts it
 * again. The batch list is shared by write on the caller's thread and the flush task on the
 * timer's thread.
 */
package tv.velbedex.centrallog.output;

import com.google.gson.Gson;
import com.google.gson.JsonNull;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BufferedLogSink implements LogSink {

    private final Gson gson = new Gson();

    /**
     * Records written since the last flush; it is cleared after serializing rather than replaced.
     */
    private List<Map<String, Object>> batch = new ArrayList<>();
    private final Sender sender;
    /**
     * With a batchSize of 10, the tenth write flushes at once without waiting for a tick; with 0
     * or 1, every write flushes.
     */
    private final int batchSize;
    private final Scheduler scheduler;

    public BufferedLogSink(final Sender sender, final int batchSize, final int maxDelayMills) {
        this.sender = sender;
        this.batchSize = batchSize;
        // maxDelayMills is both the first delay and the period, so a record waits about one
        // interval at most before a tick sends it.
        this.scheduler = new Scheduler(new FlushTask(), maxDelayMills);
    }

    @Override
    public void write(final Map<String, Object> jsonObject) {
        batch.add(jsonObject);
        if (batch.size() >= batchSize) {
            flush();
        }
        // Called after the flush so the timer keeps running; start does nothing when a repeating
        // task is already scheduled.
        scheduler.start();
    }

    private void flush() {
        if (batch.size() != 0) {
            final String serialized;
            if (batch == null) {
                final StringWriter writer = new StringWriter();
                gson.toJson(JsonNull.INSTANCE, writer);
                serialized = writer.toString();
            } else {
                final StringWriter writer = new StringWriter();
                // Passing the runtime class, ArrayList, makes Gson write a JSON array with one
                // object per record.
                gson.toJson(batch, batch.getClass(), writer);
                serialized = writer.toString();
            }
            // Cleared before send, so each record is sent once, and if send throws, those records
            // are already gone.
            batch.clear();
            sender.send(serialized);
        }
    }

    class FlushTask implements Runnable {
        private FlushTask() {
        }

        @Override
        public void run() {
            // An empty batch here means no writes since the last tick, so the timer is stopped;
            // flush then finds nothing to send.
            if (batch.size() == 0){
                scheduler.stop();
            }
            flush();
        }
    }
}
