/*
 * Declares a task that can be stopped and later restarted.
 */
package tv.velbedex.controller;

public interface StartStopTask {
    
    void stop();

    void restart();

}
