/*
 * Single-method contract that hands a log record, a map of JSON field names to values, to an
 * output.
 */
package tv.velbedex.centrallog.output;

import java.util.Map;

public interface LogSink {
    public void write(Map<String,Object> jsonObject);
}
