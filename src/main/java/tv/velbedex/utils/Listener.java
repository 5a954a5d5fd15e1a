/*
 * Callback that BackgroundWorker invokes with itself after work() finishes, unless it was stopped.
 */
package tv.velbedex.utils;

public interface Listener {
    public void onFinished(BackgroundWorker o);
}
